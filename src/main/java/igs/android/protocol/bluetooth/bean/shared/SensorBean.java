/*
 * Represents one numbered sensor on a DeviceBean and makes it Parcelable, with the owning device
 * written as a nested parcelable.
 */
package igs.android.protocol.bluetooth.bean.shared;

import android.os.Parcel;
import android.os.Parcelable;

/** <B>传感器实体</B><BR/>
 * <B>包含信息</B><BR/>
 * ID<BR/>
 * 序号<BR/>
 * 所属设备<BR/>
 * 
 *
 */
public class SensorBean implements Parcelable
{
	public String	SensorID;

	/** 传感器序号 */
	public int SensorNumber;
	public int SensorType_Device;
	public DeviceBean Device;

	
	/**
	 * Builds the name from the device nickname and sensor number, so nickname A and number 2 give
	 * A_2; Device must be set.
	 */
	public final String getSensorName(){
		return Device.DeviceNick + "_" + SensorNumber;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(SensorID);
		dest.writeInt(SensorNumber);
		// The device is written in the middle, after the number and before the type, and the
		// constructor reads it back in that same place.
		dest.writeParcelable(Device, 0);
		dest.writeInt(SensorType_Device);
	}

	public static final Creator<SensorBean> CREATOR = new Creator<SensorBean>()
	{
		@Override
		public SensorBean createFromParcel(Parcel in)
		{
			return new SensorBean(in);
		}

		@Override
		public SensorBean[] newArray(int size)
		{
			return new SensorBean[size];
		}
	};

	/**
	 * Used only by CREATOR; it reads the fields in the same order that writeToParcel wrote them.
	 */
	private SensorBean(Parcel in)
	{
		SensorID = in.readString();
		SensorNumber = in.readInt();
		Device = in.readParcelable(DeviceBean.class.getClassLoader());
		SensorType_Device = in.readInt();
	}
}
