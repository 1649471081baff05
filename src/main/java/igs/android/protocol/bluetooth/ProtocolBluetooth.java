/*
 * A static entry point that sets up Bluetooth once and then connects to and talks with devices and
 * sensors. init must run first: it stores the application context, callback, API key, BLE flag and
 * adapter that every later call reads, and then hands the key and callback to DeviceProtocol.
 * connectDevice and connectSensor record the chosen device or sensor in static fields, then
 * reConnect_Bluetooth replaces any running BluetoothThread with a new one and registers it with
 * DeviceProtocol. The send methods only forward to DeviceProtocol while that thread reports it is
 * connected; otherwise they show a toast and return false.
 */
package igs.android.protocol.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import igs.android.protocol.bluetooth.bean.shared.DeviceBean;
import igs.android.protocol.bluetooth.bean.shared.SensorBean;
import igs.android.protocol.bluetooth.constants.shared.WifiPasswordName;
import igs.android.protocol.bluetooth.interfaces.shared.ProtocolBluetoothCallbackInterface;
import igs.android.protocol.other.BluetoothThread;
import igs.android.protocol.other.StringTriple;
import igs.android.protocol.other.DeviceProtocol;
import igs.android.protocol.other.BluetoothBondUtil;
import igs.android.protocol.other.Callback;
import igs.android.protocol.other.ServerConstants;
import igs.android.protocol.tool.LogTool;
import igs.android.protocol.tool.OnFinishListener;
import igs.android.protocol.tool.ToastCustom;

import java.util.ArrayList;
import java.util.List;

/** 蓝牙服务<BR/>
 * 1.初始化蓝牙服务<BR/>
 * 2.连接蓝牙设备<BR/>
 * 3.断开蓝牙设备<BR/>
 * 4.配置蓝牙设备<BR/>
 * 
 */
@Callback
public class ProtocolBluetooth
{
	/**
	 * Application context kept from init and used by every toast and permission check, so the
	 * methods below assume init has already run.
	 */
	private static Context						mApplicationContext		= null;
	/**
	 * Toast switch that this class only sets; other code reads it through getBool_ShowToast.
	 */
	private static boolean						bool_ShowToast			= false;

	/** 蓝牙服务初始化回调函数 */
	private static ProtocolBluetoothCallbackInterface	mCallbackInterface	= null;

	/** 发送服务相关数据*/
	private static String						apiKey					= null;

	/**
	 * Chooses BLE or classic mode; it is stored at init and passed to each new BluetoothThread.
	 */
	private static boolean						bool_BLE				= false;
	/**
	 * Adapter taken from the system BluetoothManager in init; it is non-null after a successful
	 * init.
	 */
	private static BluetoothAdapter				mBluetoothAdapter		= null;

	/**
	 * Private constructor, because the class is only used through its static members.
	 */
	private ProtocolBluetooth()
	{
	}

	/**
	 * 初始化蓝牙服务<BR/>
	 * 
	 * @param context
	 * @param callbackInterface 必须
	 * @param apiKey 必须
	 * @throws Exception 初始化失败时抛出，异常信息说明具体原因
	 */
	@Deprecated
	@Callback
	public static void init(Context context, ProtocolBluetoothCallbackInterface callbackInterface, String apiKey) throws Exception
	{
		// The deprecated overload always picks BLE mode, so callers that need classic Bluetooth
		// must use the four-argument form.
		init(context, callbackInterface, apiKey, true);
	}

	/**
	 * 初始化蓝牙服务<BR/>
	 * 
	 * @param context
	 * @param callbackInterface 必须
	 * @param apiKey 必须
	 * @param bool_BLE 设定为true时使用低功耗蓝牙
	 * @throws Exception 初始化失败时抛出，异常信息说明具体原因
	 */
	@Callback
	public static void init(Context context, ProtocolBluetoothCallbackInterface callbackInterface, String apiKey, boolean bool_BLE) throws Exception
	{
		// Only the application context is kept, which stops the static field from holding a
		// short-lived Activity.
		mApplicationContext = context.getApplicationContext();

		mCallbackInterface = callbackInterface;
		ProtocolBluetooth.apiKey = apiKey;

		// 获取蓝牙管理者
		ProtocolBluetooth.bool_BLE = bool_BLE;
		// Each failure below shows a toast and throws, so init ends early and DeviceProtocol.init
		// is never reached.
		BluetoothManager localBluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (localBluetoothManager == null)
		{
			ToastCustom.showToast(mApplicationContext, "本机没有找到蓝牙管理者！", Toast.LENGTH_SHORT);
			throw new Exception("本机没有找到蓝牙管理者！");
		}
		// 获取蓝牙适配器
		mBluetoothAdapter = localBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			ToastCustom.showToast(mApplicationContext, "本机没有找到蓝牙硬件或驱动！", Toast.LENGTH_SHORT);
			throw new Exception("本机没有找到蓝牙硬件或驱动！");
		}
		// The BLE feature check runs only in BLE mode, so classic mode works on devices without
		// BLE.
		if (ProtocolBluetooth.bool_BLE)
		{
			// 设备是否支持低功耗蓝牙
			if (!mApplicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
				ToastCustom.showToast(mApplicationContext, "本机不支持低功耗蓝牙！", Toast.LENGTH_SHORT);
				throw new Exception("本机不支持低功耗蓝牙！");
			}
		}

		// 检查SDK运行权限运行情况
		if (ProtocolBluetooth.bool_BLE == true)
		{
			// Location permissions are checked only in BLE mode, because BLE device scanning needs
			// them.
			List<StringTriple> list_Permission = new ArrayList<StringTriple>();
			// 定位相关权限
			list_Permission.add(new StringTriple("定位", Manifest.permission.ACCESS_FINE_LOCATION, "使用定位权限是为了搜索附近的蓝牙设备"));
			list_Permission.add(new StringTriple("定位", Manifest.permission.ACCESS_COARSE_LOCATION, "使用定位权限是为了搜索附近的蓝牙设备"));
			// 需要申请的权限
			String[] string_Permissions = new String[list_Permission.size()];
			for (int i = 0; i < list_Permission.size(); i++)
			{
				// The second value of each triple is the permission string; the first is a display
				// label and the third is the reason text.
				string_Permissions[i] = list_Permission.get(i).getSecondValue();
			}
			// A missing permission only produces a toast and a log entry; init still goes on and
			// completes.
			if (checkPermissions(string_Permissions) == false)
			{
				ToastCustom.showToast(mApplicationContext, "程序必需权限未打开，程序部分功能可能不能正常使用！", Toast.LENGTH_SHORT);
				LogTool.printException("程序必需权限未打开，程序部分功能可能不能正常使用！");
			}
		}
		
		// 初始化协议信息
		DeviceProtocol.init(ProtocolBluetooth.apiKey, ProtocolBluetooth.mCallbackInterface);
	}

	private static boolean checkPermissions(String[] permissions)
	{
		// Before API 23 permissions are granted at install time, so this returns true at once;
		// from API 23 on it returns false at the first permission that has not been granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			for (String permission : permissions)
			{
				if (ActivityCompat.checkSelfPermission(mApplicationContext, permission) != PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return true;
		}
	}

	/** 获取蓝牙设备上的传感器列表，结果通过onFinishListener返回 */
	public static void requestSensorListByDevice(BluetoothDevice device, OnFinishListener<List<SensorBean>> onFinishListener)
	{
		DeviceProtocol.requestSensorListByDevice(device, onFinishListener);
	}

	/** 第一步:根据蓝牙设备，获取设备实体信息<BR/>
	 * 
	 * @param bluetoothDevice 蓝牙设备
	 * @return 设备实体信息，非系统协议设备返回null
	 */
	@Deprecated
	@Callback
	public static DeviceBean getDeviceBeanByBluetoothDevice(BluetoothDevice bluetoothDevice)
	{
		// Stays null for any address that does not start with the fixed prefix, so callers must
		// handle a null result.
		DeviceBean mDevice = null;

		// 判断设备MAC地址是否是系统协议设备信息
		if (bluetoothDevice.getAddress().startsWith("00:0E:0E:"))
		{
			// A protocol device built here has no ID and type 0.
			mDevice = new DeviceBean();
			mDevice.DeviceID = null;
			mDevice.DeviceType = 0;
			mDevice.Device_Bluetooth = bluetoothDevice;
			// A null or empty Bluetooth name falls back to a placeholder nickname so the label is
			// never blank.
			if (bluetoothDevice.getName() == null || bluetoothDevice.getName().equals(""))
				mDevice.DeviceNick = "<未识别>";
			else
				mDevice.DeviceNick = bluetoothDevice.getName();
		}

		return mDevice;
	}

	/** 第二步:连接设备或配对设备<BR/>
	 * <font color=red>该函数会根据目标设备配对情况，已配对则直接连接，未配对则先配对</font><BR/>
	 * 
	 */
	@Deprecated
	@Callback
	public static void connectDeviceOrBondDevice(DeviceBean device)
	{
		// 1.设备的连接状态<BR/>
		BluetoothDevice bluetoothDevice = device.Device_Bluetooth;
		// 2.判断当前设备是否已经配对<BR/>
		if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)
		{
			// 2.1已经配对直接连接设备
			connectDevice(device);
		}
		else
			if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE)
			{
				// 2.2未配对配对设备
				bondDevice(bluetoothDevice);
			}
			else
			{
				// 2.3正在配对，请稍候
				ToastCustom.showToast(mApplicationContext, "正在配对蓝牙，请稍候...", Toast.LENGTH_SHORT);
			}
	}

	/** 第三步:配对设备<BR/>
	 * <font color=red>该函数只开始配对动作，<B>不表示</B>配对是否成功</font><BR/>
	 *
	 */
	@Deprecated
	@Callback
	public static void bondDevice(BluetoothDevice bluetoothDevice)
	{
		// 配对过程函数
		try
		{
			// Only starts bonding. The result comes later from the system, and any exception here
			// is reported as a toast.
			BluetoothBondUtil.createBond(bluetoothDevice.getClass(), bluetoothDevice);
		}
		catch (Exception e)
		{
			LogTool.printException("配对蓝牙发生异常！", e);
			ToastCustom.showToast(mApplicationContext, "配对蓝牙发生未知异常！请尝试重新配对！", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The current selection, which reConnect_Bluetooth reads to build the connection thread.
	 */
	private static DeviceBean mDevice_Select = null;
	private static SensorBean mSensor_Select = null;
	/** 第四步:连接设备<BR/>
	 * <font color=red>由于连接设备的过程可能耗时比较长，即 <B>不一定</B>在该函数执行完就马上连接设备了</font><BR/>
	 * 
	 */
	@Deprecated
	@Callback
	public static void connectDevice(DeviceBean device)
	{
		// Clearing the sensor means the new thread gets the whole device and no particular sensor.
		mDevice_Select = device;
		mSensor_Select = null;
		ToastCustom.showToast(mApplicationContext, "正在连接设备[" + mDevice_Select.DeviceNick + "]，请稍候...", Toast.LENGTH_SHORT);
		// 恢复蓝牙连接
		reConnect_Bluetooth();
	}

	/** 第四步:连接传感器<BR/>
	 * <font color=red>由于连接设备的过程可能耗时比较长，即 <B>不一定</B>在该函数执行完就马上连接设备了</font><BR/>
	 * 
	 */
	@Callback
	public static void connectSensor(SensorBean sensor)
	{
		// Type 1 devices always use sensor type 0; other devices use the sensor number, so sensor
		// 3 on a type 0 device gets 3.
		if (sensor.Device.DeviceType == 1)
		{
			sensor.SensorType_Device = 0;
		}
		else
		{
			sensor.SensorType_Device = sensor.SensorNumber;
		}
		mSensor_Select = sensor;
		// The device comes from the sensor, so sensor.Device must not be null.
		mDevice_Select = mSensor_Select.Device;
		ToastCustom.showToast(mApplicationContext, "正在连接设备[" + sensor.getSensorName() + "]，请稍候...", Toast.LENGTH_SHORT);
		// 恢复蓝牙连接
		reConnect_Bluetooth();
	}

	private static BluetoothThread bluetoothThread = null;

	/** 连接蓝牙设备<BR/>
	 * 
	 */
	private static void reConnect_Bluetooth()
	{
		// enable() returns before the adapter is actually on, and the new thread is started right
		// away anyway.
		if (!mBluetoothAdapter.isEnabled())
		{
			mBluetoothAdapter.enable();
			ToastCustom.showToast(mApplicationContext, "打开蓝牙！", Toast.LENGTH_SHORT);
		}
		// 关闭蓝牙连接
		closeConnect_Bluetooth();
		// 打开蓝牙连接
		bluetoothThread = new BluetoothThread(mApplicationContext, bool_BLE, mBluetoothAdapter, mDevice_Select.Device_Bluetooth.getAddress(), ServerConstants.BLUETOOTH_SPP_UUID, mSensor_Select, mDevice_Select);
		bluetoothThread.start();
		// DeviceProtocol must get the new thread, because its send calls go through that
		// connection.
		DeviceProtocol.setConnection(bluetoothThread);
	}

	/** 第五步:断开连接<BR/>
	 * 
	 */
	@Callback
	public static void closeConnect_Bluetooth()
	{
		// Safe to call repeatedly: once the field is null a second call does nothing.
		if (bluetoothThread != null)
		{
			LogTool.printException("尝试断开蓝牙连接！");
			bluetoothThread.stopLoop();
			// Setting the field to null makes the send methods treat the device as disconnected
			// from now on.
			bluetoothThread = null;
		}
	}

	/** 发送配置信息，加密方式为“缺省”<BR/>
	 * 
	 * @param wifiNick Wi-Fi名称
	 * @param deviceNick 设备昵称
	 * @return 设备未连接则返回false，设备已连接则返回发送结果
	 */
	@Callback
	public static boolean sendData_ConfigDeviceParams(String wifiNick, String deviceNick)
	{
		// Uses the default Wi-Fi encryption and then, through the next overload, ASCII encoding.
		return sendData_ConfigDeviceParams(wifiNick, deviceNick, WifiPasswordName.DEFAULT);
	}

	/** 发送配置信息，编码模式为ASCII<BR/>
	 * 
	 * @param wifiNick Wi-Fi名称
	 * @param deviceNick 设备昵称
	 * @param wifiEncryption Wi-Fi加密方式，见WifiPasswordName
	 * @return 设备未连接则返回false，设备已连接则返回发送结果
	 */
	@Callback
	public static boolean sendData_ConfigDeviceParams(String wifiNick, String deviceNick, String wifiEncryption)
	{
		// Adds ASCII encoding and hands off to the full overload.
		return sendData_ConfigDeviceParams(wifiNick, deviceNick, wifiEncryption, "ASCII");
	}

	/** 发送配置信息<BR/>
	 * 当前未连接设备时，返回false并提示当前未连接设备<BR/>
	 * 
	 * @param wifiNick Wi-Fi名称
	 * @param deviceNick 设备昵称
	 * @param wifiEncryption Wi-Fi加密方式，见WifiPasswordName
	 * @param charsetName Wi-Fi名称的编码，为null时使用ASCII
	 * @return 设备未连接则返回false，设备已连接则返回发送结果
	 */
	@Callback
	public static boolean sendData_ConfigDeviceParams(String wifiNick, String deviceNick, String wifiEncryption, String charsetName)
	{
		// Sending needs a live thread that reports itself connected; a thread that was created but
		// has not finished connecting counts as not connected.
		if (bluetoothThread != null && bluetoothThread.isConnected())
		{
			// 发送配置信息
			if (charsetName == null)
			{
				// A null charset is replaced with ASCII, which matches the shorter overloads.
				charsetName = "ASCII";
			}

			return DeviceProtocol.sendDeviceConfig(wifiNick, deviceNick, wifiEncryption, charsetName);
		}
		else
		{
			// 当前没有连接蓝牙设备
			ToastCustom.showToast(mApplicationContext, "当前未连接设备！请先连接设备！", Toast.LENGTH_LONG);
		}
		// Reached only when there is no connection, after the toast.
		return false;
	}

	/** 发送读取状态命令<BR/>
	 * 当前未连接设备时，返回false并提示当前未连接设备<BR/>
	 * 
	 * @return 设备未连接则返回false，设备已连接则返回发送结果
	 */
	@Callback
	public static boolean sendData_ReadDeviceStatus()
	{
		// Same connection check as the config send; the read result comes back from
		// DeviceProtocol.
		if (bluetoothThread != null && bluetoothThread.isConnected())
		{
			// 读取设备状态命令
			return DeviceProtocol.readDeviceState();
		}
		else
		{
			// 当前没有连接蓝牙设备
			ToastCustom.showToast(mApplicationContext, "当前未连接设备！请先连接设备！", Toast.LENGTH_LONG);
		}

		return false;
	}

	/**
	 * 启动调试日志
	 */
	@Callback
	public static void enableDebugModel()
	{
		// Turns toasts back on together with debug logging.
		bool_ShowToast = true;
		// 关键调试变量记录工具
		LogTool.enableDebugModel();
	}

	/**
	 * 启动调试日志
	 */
	@Callback
	public static void enableDebugModel(String path)
	{
		// Same as the overload above, but the log output goes to the given path.
		bool_ShowToast = true;
		// 关键调试变量记录工具
		LogTool.enableDebugModel(path);
	}

	/**
	 * 关闭调试日志
	 */
	@Callback
	public static void disableLog()
	{
		// 日志打印信息
		LogTool.disableDebugModel();
	}

	/**
	 * 关闭提示信息
	 */
	@Callback
	public static void disableToast()
	{
		// Only toasts are turned off; logging stays as it is.
		bool_ShowToast = false;
	}

	/**
	 * Returns null until init has run.
	 */
	public static Context getApplicationContext()
	{
		return mApplicationContext;
	}

	/**
	 * Lets other code check whether toasts are enabled.
	 */
	public static boolean getBool_ShowToast()
	{
		return bool_ShowToast;
	}
}
