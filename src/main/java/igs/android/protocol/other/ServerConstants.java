/*
 * Shared protocol constants: the Bluetooth serial UUID, frame marker bytes and charset, opcode
 * numbers for device requests and replies, and two server hosts with ports, one of which forms the
 * API base URL.
 */
package igs.android.protocol.other;

public interface ServerConstants {
	// 服务器地址、协议、格式

	// UUID for igs.android.protocol.bluetooth connection
	public static final String BLUETOOTH_SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	public static final int PROTOCOL_VERSION = 1;
	
	public static final byte MARKER_A = -21;
	public static final byte MARKER_B =-112;// eb 90
	public static final String CHARSET_NAME = "ASCII";
	public static final byte NULL_BYTE =0;
	
	// 平放服务器域名
	public static final String PF_HOST = "pf.vendor.example";

	// 平放服务器端口
	public static final int PF_PORT = 17904;

	/**
	 * Each request opcode is paired with the next number as its reply opcode.
	 */
	public static final int OPCODE_CONFIG_DEVICE_PARAMS = 5;
	public static final int OPCODE_CONFIG_DEVICE_PARAMS_RETURN = 6;
	public static final int OPCODE_READ_DEVICE_STATE = 7;
	public static final int OPCODE_READ_DEVICE_STATE_RETURN = 8;

	// DC服务器域名
	public static final String DC_HOST = "dc.vendor.example";
	// DC服务器端口
	public static final int DC_PORT = 80;
	// DC服务器地址
	public static final String DC_API_BASE_URL = "http://" + DC_HOST + ":"
			+ DC_PORT + "/api/";

	// -------功能URL
	public static final String SENSOR_LIST_PATH = "3.0/sensor/list_by_deviceNick_for_ios";

}
