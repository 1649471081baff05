/*
 * Holds a device's ID, nickname, type and underlying BluetoothDevice, and makes them Parcelable.
 * Serialisation writes ID, nickname, type and Bluetooth device in that order, and the private
 * constructor reads them back in the same order.
 */
package igs.android.protocol.bluetooth.bean.shared;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**<B>设备实体</B><BR/>
 * <B>包含信息</B><BR/>
 * ID<BR/>
 * 昵称<BR/>
 * 类型 设备类型<BR/>
 * 蓝牙设备<BR/>
 * 
 *
 */
public class DeviceBean implements Parcelable
{
	/** 设备类型 */
	public int			DeviceType;

	/** 蓝牙设备实体 */
	public BluetoothDevice	Device_Bluetooth;

	public String DeviceNick;
	public String DeviceID;

	/**
	 * Used only by CREATOR; the read order must stay the same as the write order.
	 */
	private DeviceBean(Parcel in)
	{
		DeviceID = in.readString();
		DeviceNick = in.readString();
		DeviceType = in.readInt();
		// The class loader is given so that the BluetoothDevice can be rebuilt.
		Device_Bluetooth = in.readParcelable(BluetoothDevice.class.getClassLoader());
	}

	/**
	 * Leaves every field unset, so callers such as getDeviceBeanByBluetoothDevice fill them in
	 * directly.
	 */
	public DeviceBean()
	{
		super();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(DeviceID);
		dest.writeString(DeviceNick);
		dest.writeInt(DeviceType);
		// The caller's flags are passed on to the nested BluetoothDevice.
		dest.writeParcelable(Device_Bluetooth, flags);
	}

	public static final Creator<DeviceBean>	CREATOR	= new Creator<DeviceBean>()
													{
														@Override
														public DeviceBean createFromParcel(Parcel in)
														{
															return new DeviceBean(in);
														}

														@Override
														public DeviceBean[] newArray(int size)
														{
															return new DeviceBean[size];
														}
													};
}
