/*
 * Serializable bean describing one device: names, address, type, model, enable and connect flags,
 * signal level and a remark.
 */
package igs.android.protocol.other;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
		private final static long SERIAL_VERSION = 1L;
		public String deviceName; 
		public String deviceNick;
		public String deviceAddress; 
		public int deviceType;
		public String deviceModel;
		public boolean enabled ;
		public boolean connected ;
		public int signalLevel ;
		public String remark ;
		
	}
