package igs.android.protocol.bluetooth.bean.shared;

import igs.android.protocol.bluetooth.constants.shared.NetState;

import java.io.Serializable;

/**
 * 该实体类中封装了设备状态信息
 * 
 *
 */
public class DeviceStateBean implements Serializable
{
	/** 网络状态<br>
	 * 详见{@link NetState} */
	public NetState	netState;
}
