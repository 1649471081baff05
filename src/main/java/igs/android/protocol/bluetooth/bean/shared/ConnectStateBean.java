/*
 * Describes a connection attempt: the target sensor and device, whether it succeeded, whether a
 * scan is needed first, and how many tries were made. It is Parcelable, so it can be passed
 * between Android components.
 */
package igs.android.protocol.bluetooth.bean.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 该实体类中封装了蓝牙连接状态信息
 * 
 *
 */
public class ConnectStateBean implements Parcelable{
	
	@Deprecated
	public DeviceBean deviceBean_Connect;//连接的蓝牙设备信息
	public SensorBean sensorBean_Connect;
	public boolean bool_ConnectResult;// 连接结果，true 为连接成功，false 为连接失败
	public boolean bool_NeedScan;//蓝牙设备是否需要连接前扫描
	public int tryTimes;//尝试连接蓝牙的次数
		
	public ConnectStateBean(){
		
	}
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one order without
	 * the other corrupts every later field.
	 */
	private ConnectStateBean(Parcel in) {
		deviceBean_Connect = in.readParcelable(DeviceBean.class.getClassLoader());
		sensorBean_Connect = in.readParcelable(SensorBean.class.getClassLoader());
		// Booleans are sent as bytes, so any non-zero byte means true.
		bool_ConnectResult = in.readByte() != 0;
		bool_NeedScan = in.readByte() != 0;
		tryTimes = in.readInt();
	}

	public static final Creator<ConnectStateBean> CREATOR = new Creator<ConnectStateBean>() {
		@Override
		public ConnectStateBean createFromParcel(Parcel in) {
			return new ConnectStateBean(in);
		}

		@Override
		public ConnectStateBean[] newArray(int size) {
			return new ConnectStateBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nested beans are written with their own Parcelable, which means either one may be null.
		dest.writeParcelable(deviceBean_Connect, 1);
		dest.writeParcelable(sensorBean_Connect, 1);
		dest.writeByte((byte) (bool_ConnectResult ? 1 : 0));
		dest.writeByte((byte) (bool_NeedScan ? 1 : 0));
		dest.writeInt(tryTimes);
	}
}
