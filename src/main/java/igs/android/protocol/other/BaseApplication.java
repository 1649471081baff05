/*
 * Holds the process-wide application singleton and shared services for pages. initialize stores
 * the instance, installs the crash handler, derives appDir from getDataPath and the app label,
 * empties the soft-reference lists of pages and services, sets up FileCache and opens a private
 * SharedPreferences. Pages are tracked newest last: getActivity returns the newest live page that
 * is not finishing, and finishPage finishes every page, calls reset and kills the process.
 * scheduleAutoExit and cancelAutoExit share mHandler and exitRunnable, so at most one delayed
 * finishPage is pending. Storage paths come from reflection over the StorageManager volume list,
 * choosing removable or non-removable volumes, with the legacy external directory and the private
 * data directory as fallbacks.
 */
package igs.android.protocol.other;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;

import igs.android.protocol.tool.LogTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 应用程序类
 */
public abstract class BaseApplication extends Application implements ActivityView
{
	/**
	 * 全局实例
	 */
	private static BaseApplication instance = null;

	/**
	 * 日期格式化工具类
	 */
	private final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * 时间格式化工具类
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	/**
	 * 日期时间格式化工具类
	 */
	private final SimpleDateFormat sdfTime_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * 应用启动时默认是否开启调试信息输出，默认false。
	 */
	private boolean DebugOut_Console = false;
	
	/**
	 * 偏好文件的访问工具
	 */
	private SharedPreferences prefs = null;
	/**
	 * 本应用在SD卡中的存储目录
	 */
	private String appDir = null;
	/**
	 * 用于在后台的应用程序时触发定时退出任务
	 */
	private Handler mHandler = null;
	/**
	 * 应用退出任务
	 */
	private Runnable exitRunnable = null;
	/**
	 * 经过管理的Activitys列表
	 */
	private ArrayList<SoftReference<Activity>> activities = null;
	/**
	 * 经过管理后台的Services列表
	 */
	private ArrayList<SoftReference<Service>> services = null;

	/**
	 * 应用程序的构造方法
	 */
	protected BaseApplication()
	{
	}

	/**
	 * 获取单例模式的实例对象
	 * 
	 * @return 单例模式的实例对象
	 */
	public static BaseApplication getInstance()
	{
		// Null until initialize runs; BaseActivity and the auto-exit task reach the application
		// through this.
		return instance;
	}

	/**
	 * 应用程序启动执行的方法
	 */
	public void initApp()
	{
		// super.onCreate is invoked here, then initialize(true) starts with debug output on.
		super.onCreate();
		this.initialize(true);
	}

	/**
	 * 应用程序启动执行的方法
	 */
	public void initialize(boolean enabledAtStart)
	{		
		instance = this;
		
		// Set directly, not through setDebugOutputEnabled, so LogTool's debug mode is left
		// unchanged.
		instance.DebugOut_Console = enabledAtStart;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.install(instance);

		// Ends with a separator; for example a data path "/storage/emulated/0/Android/data/pkg"
		// and label "Demo" give "/storage/emulated/0/Android/data/pkg/Demo/".
		instance.appDir = instance.getDataPath() + File.separator+instance.getAppName()+File.separator;
		
		// An existing list is cleared, not replaced, so calling initialize again forgets every
		// tracked page and service.
		if (instance.activities == null)
		{
			instance.activities = new ArrayList<>();
		}
		else
		{
			instance.activities.clear();
		}

		if (instance.services == null)
		{
			instance.services = new ArrayList<>();
		}
		else
		{
			instance.services.clear();
		}

		FileCache.init();


		// 查询程序总共可以使用的内存大小----M兆单位
		ActivityManager mAM = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
		if (mAM != null)
		{
			LogTool.println("程序最大内存::" + mAM.getMemoryClass()
					+ "MB", instance.isDebugOutputEnabled());
		}

		// Printed with forced output whatever the debug flag is; the message reports
		// enabledAtStart.
		LogTool.println(this + "的BuildConfig.DEBUG是" + enabledAtStart, true);

		// 应用程序私有
		prefs = this.getSharedPreferences("SharedPreferences_"+this.getName(), MODE_PRIVATE);
	}

	/**
	 * 安排一次延时的应用自动退出任务
	 */
	protected final void scheduleAutoExit()
	{
		// getAutoExitDelay() is in milliseconds, and 0 or less disables auto exit. For example,
		// 30000 exits 30 seconds after the app goes to the background.
		int count = this.getAutoExitDelay();

		// A delay of 0 or less never posts an exit, so mHandler stays null and isAutoExitScheduled
		// stays false.
		if (count > 0)
		{
			// An exit is already pending, so a second background move neither posts another nor
			// restarts the delay.
			if (mHandler != null && exitRunnable != null)
			{
LogTool.println(	"应用已经要自动退出应用。不需启动新的线程自动退出。", true);
			}
			else
			{// 经过启动间隔后执行应用自动销毁
				// The no-argument Handler binds to the current thread's Looper, so this must run
				// on a thread that has one, such as the main thread.
				mHandler = new Handler();
LogTool.println		("应用进入后台，" + count + "毫秒后自动退出应用。", true);
				exitRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						LogTool.println("应用进入后台已经" + count + "毫秒，自动退出应用。", true);
						// finishPage ends by killing the process, so nothing runs after this task.
						getInstance().finishPage();
					}
				};
				mHandler.postDelayed(exitRunnable, count);
			}
		}
		else
		{
LogTool.println		("应用隐藏到后台。", true);
		}
	}

	/**
	 * 删除延时的应用自动退出任务
	 */
	protected final void cancelAutoExit()
	{
		// mHandler is only non-null after scheduleAutoExit posted an exit, so a page start with
		// nothing pending does nothing here.
		if (mHandler != null)
		{
			int count = this.getAutoExitDelay();
			if (count > 0)
			{
LogTool.println			("应用进入前台，取消自动退出应用。", true);
				if (exitRunnable != null)
				{
					mHandler.removeCallbacks(exitRunnable);
					exitRunnable = null;
				}
			}
			else
			{
LogTool.println			("应用恢复到前台。", true);
			}
			// Clearing the handler lets the next scheduleAutoExit post afresh and makes
			// isAutoExitScheduled false.
			mHandler = null;
		}
	}

	/**
	 * 添加Activity到管理后台
	 * @param act 待管理的Activity对象
	 */
	protected final void addActivity(Activity act)
	{
		// Removing first keeps at most one entry per page; re-adding moves it to the end, where
		// getActivity looks first.
		removeActivity(act);
		activities.add(new SoftReference<>(act));
	}

	/**
	 * 从管理后台删除Activity
	 * @param act 待删除的Activity对象
	 */
	protected final void removeActivity(Activity act)
	{
		// Compared by identity; a cleared soft reference yields null and so never matches a
		// non-null page. The loop breaks right after the removal, so the count taken before it
		// stays valid.
		int count = activities.size();
		for (int i = 0; i < count; i++)
		{
			if (activities.get(i).get() == act)
			{
				activities.remove(i);
				break;
			}
		}
	}

	/**
	 * 添加Service到管理后台
	 * @param act 待管理的Service对象
	 */
	protected final void addService(Service act)
	{
		removeService(act);
		services.add(new SoftReference<>(act));
	}

	/**
	 * 从管理后台删除Service
	 * @param act 待删除的Service对象
	 */
	protected final void removeService(Service act)
	{
		// Same identity match and single removal as removeActivity, for services.
		int count = services.size();
		for (int i = 0; i < count; i++)
		{
			if (services.get(i).get() == act)
			{
				services.remove(i);
				break;
			}
		}
	}

	/**
	 * 获取当前应用处于前端的活动页面
	 * @return 应用当前处于前端的活动页面
	 */
	@Override
	public final Activity getActivity()
	{
		Activity activity = null;
		// Scans newest to oldest, skipping cleared references and finishing pages; with pages [A,
		// B] where B is finishing it returns A, and with none left it returns null.
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			if (activities.get(i).get() != null && !activities.get(i).get().isFinishing())
			{
				activity = activities.get(i).get();
				break;
			}
		}
		return activity;
	}

	/**
	 * 应用程序关闭。
	 */
	@Override
	public final void finishPage()
	{
		// Cleared references are skipped; every page still held is asked to finish before the
		// process is killed below.
		for (int i = 0; i < activities.size(); i++)
		{
			if (activities.get(i).get() != null)
			{
				activities.get(i).get().finish();
			}
		}
		
LogTool.println	("应用正在释放资源...", true);
		reset();

		// 配合下面的程序结束，执行垃圾回收
		System.gc();
		// 程序完全退出
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 查找运行存储数据的本地路径。
	 * @return 运行存储数据的本地路径
	 */
	public final String getDataPath()
	{
		// Suffix appended to each candidate root, for example root "/storage/sdcard1" gives
		// "/storage/sdcard1/Android/data/<package>".
		String sPostPath = File.separator + "Android" + File.separator + "data" + File.separator + this.getPackageName();

		String sResult = "";

		// 1：先看外置卡的路径是否存在或可用
		String sExternalSDResult = findStoragePath(true, 0);// 执行该操作前已经满足sdcard可读写条件
		// A removable volume is used only if the app folder already exists on it.
		if (sExternalSDResult != null && new File(sExternalSDResult + sPostPath).exists())
		{
			sResult = sExternalSDResult + sPostPath;
		}
		else
		{
			// 2：创建应用的外部文件目录后再次检查该路径
			this.getExternalFilesDir(null);
			// getExternalFilesDir above can create the app folder, so the same removable path is
			// checked once more.
			if (new File(sExternalSDResult + sPostPath).exists())
			{
				sResult = sExternalSDResult + sPostPath;
			}
			else
			{
				// 3：看内置卡在通过API读取路径的情况下能否打开整个路径
				sExternalSDResult = findStoragePath(false, 0);// 执行该操作前已经满足sdcard可读写条件
				// Next comes the first non-removable volume, again only if the app folder exists
				// there.
				if (sExternalSDResult != null && new File(sExternalSDResult + sPostPath).exists())
				{
					sResult = sExternalSDResult + sPostPath;
				}
				else
				{
					// 4：以上都不成功，则采用传统方式
					sExternalSDResult = Environment.getExternalStorageDirectory().getAbsolutePath();
					// The legacy external root is taken only when mounted; otherwise the private
					// data directory is used, so the result is never null.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						sResult = sExternalSDResult + sPostPath;
					}
					else
					{
						sResult = File.separator + "data" + File.separator + "data" + File.separator + this.getPackageName();
					}
				}
			}
		}

		return sResult;
	}

	/**
	 * 该方法返回可写的sd卡的路径。
	 * @return <ul>
	 *         <li>1：外置SD卡存在，可用。优先返回外置sd卡的路径；</li>
	 *         <li>2：外置SD卡存在，不可用。返回内置sd卡存在的路径；</li>
	 *         <li>3：外置SD卡不存在。返回手机sd卡存在的路径；</li>
	 *         <li>4：多个均不可用，返回应用私有数据目录的路径。</li>
	 *         </ul>
	 */
	@Override
	public final String getWritableSdPath()
	{
		// A random suffix from 0 to 999 after the package name, such as "/<package>537", names a
		// test folder whose creation shows the root is writable.
		String testDir = File.separator + this.getPackageName() + (int) (Math.random() * 1000);
		String testPath = findStoragePath(true, 0);

		// mkdirs also returns false when the folder already exists, and then the next root is
		// tried.
		if (testPath == null || !new File(testPath + testDir).mkdirs())
		{
			testPath = findStoragePath(false, 0);

			if (testPath == null || !new File(testPath + testDir).mkdirs())
			{
				testPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && new File(testPath + testDir).mkdirs())
				{
					LogTool.println("删除手机SD测试文件夹" + testPath + testDir + "的结果：" + new File(testPath + testDir).delete());
				}
				else
				{
					// The last fallback is returned without a write test.
					testPath = File.separator + "data" + File.separator + "data" + File.separator + this.getPackageName();
				}
			}
			else
			{
				LogTool.println("删除内置SD测试文件夹" + testPath + testDir + "的结果：" + new File(testPath + testDir).delete());
			}
		}
		else
		{
			// The test folder is deleted again; the returned value is the root, not the test
			// folder.
			LogTool.println("删除外置SD测试文件夹" + testPath + testDir + "的结果：" + new File(testPath + testDir).delete());
		}

		return testPath;
	}

	/**
	 * 通过反射查找SD卡路径的一种方式。
	 * @param bool_CanRemove true获取可移除SD卡的路径；false获取不可移除SD卡的路径。
	 * @param index 同等情况下的第index个SD卡路径
	 * @return SD卡的路径
	 */
	private String findStoragePath(boolean bool_CanRemove, int index)
	{
		String externalPath = null;
		try
		{
			// Starts at -1 so the first matching volume counts as 0.
			int amountOfSDS = -1;
			StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			// Reflection reaches StorageManager.getVolumeList and StorageVolume.getPath and
			// isRemovable.
			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
			Object result = getVolumeList.invoke(mStorageManager);
			int length = Array.getLength(result);

			// 枚举存储卡路径
			for (int i = 0; i < length; i++)
			{
				Object storageVolumeElement = Array.get(result, i);
				// Example: volumes [internal, removable card] with bool_CanRemove true and index
				// 0; the internal one is skipped, the card brings the counter to 0 and its path is
				// returned.
				if (bool_CanRemove == ((boolean) isRemovable.invoke(storageVolumeElement)))
				{
					amountOfSDS++;
					externalPath = (String) getPath.invoke(storageVolumeElement);
					if (index == amountOfSDS)
					{
						return externalPath;
					}
				}
			}
		}
		catch (Exception e)
		{
			LogTool.printException("通过反射获取SD卡的路径发生未知异常！" + "====bool_CanRemove::" + bool_CanRemove + "==index::" + index, e);
		}
		// If index is beyond the matches, this is the path of the last matching volume; it is null
		// when none matched or the reflection failed before a match.
		return externalPath;
	}

	/**
	 * 获取内置SD卡的路径。
	 * @return 内置SD卡的路径
	 */
	@Override
	public final String getInternalSdPath()
	{
		return findStoragePath(false, 0);
	}

	/**
	 * 获取外置SD卡的路径。
	 * @return 外置SD卡的路径
	 */
	@Override
	public final String getExternalSdPath()
	{
		return findStoragePath(true, 0);
	}

	/**
	 * 查找外置SD卡路径的一种方式。
	 * @param index 第index个SD卡路径
	 * @return 外置SD卡的路径
	 */
	@Override
	public final String getExternalSdPath(int index)
	{
		return findStoragePath(true, index);
	}

	/**
	 * 通过mount命令，查找SD卡路径的一种方式。
	 * @return 外置SD卡的路径
	 */
	@Deprecated
	protected final String getMountedSdPath()
	{
		String sdroot = null;
		try
		{
			Process pro = Runtime.getRuntime().exec("mount");
			InputStream in = pro.getInputStream();
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is);
			String line;
			while ((line = br.readLine()) != null)
			{
				// A line such as "/dev/block/x /storage/sdcard1 vfat rw" has its mount point as
				// the second space-separated field.
				if (line.startsWith("/dev/") && (line.contains("/mnt/") || line.contains("/storage/")))
				{
					String[] regex = line.split(" ");

					if (regex.length >= 2 && (regex[1].startsWith("/mnt/") || regex[1].startsWith("/storage/")))
					{
						if (new File(regex[1]).isDirectory())
						{
							// Later matching lines replace earlier ones, so the last existing
							// directory wins.
							sdroot = regex[1];
						}
					}
				}
			}
			br.close();
			is.close();
			in.close();
			pro.destroy();
		}
		catch (Exception e)
		{
			LogTool.printException("通过mount命令获取外置SD卡的路径发生未知异常！", e);
		}
		return sdroot;
	}

	/**
	 * 如果设备当前已经过于缺少物理资源，则会触发本方法！
	 */
	public void handleLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * 程序终结时释放资源并结束整个应用
	 */
	public void handleTerminate()
	{
		super.onTerminate();

		LogTool.println("程序运行在将要终结onTerminate，释放资源。", true);

		// finishPage kills the process, so nothing after this call runs.
		this.finishPage();// 直接结束整个应用
	}

	/**
	 * 返回当前程序名称
	 * @return 当前程序名称
	 */
	public final String getAppName()
	{
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	/**
	 * 返回本软件在存储设备上的存储路径。
	 * @return 本软件在存储设备上的存储路径
	 */
	@Override
	public String getAppDir()
	{
		return this.appDir;
	}
	
	/**
	 * 是否显示调试页面
	 * @return true调试页面显示；false调试页面隐藏。
	 */
	@Override
	public boolean isDebugPageVisible()
	{
		// The base default is false, which turns BaseActivity's lifecycle logging off; subclasses
		// can override it.
		return false;
	}

	/**
	 * 获取是否允许调式输出
	 * @return true能够显示日志信息；false不输出日志信息。
	 */
	@Override
	public boolean isDebugOutputAllowed()
	{
		return true;
	}

	/**
	 * 获取是否开启了调试信息输出
	 * @return true开启调试信息输出；false关闭调试信息输出。
	 */
	@Override
	public final boolean isDebugOutputEnabled()
	{
		return this.DebugOut_Console;
	}

	/**
	 * 设置是否开启调试信息输出
	 * @param enabled true开启调试信息输出；false关闭调试信息输出。
	 */
	@Override
	public final void setDebugOutputEnabled(boolean enabled)
	{
		// Unlike initialize, this also switches LogTool's debug mode to match.
		this.DebugOut_Console = enabled;
		if (this.DebugOut_Console)
		{
			//开启打印调试信息
			LogTool.enableDebugModel();
		}
		else
		{
			//关闭打印调试信息
			LogTool.disableDebugModel();
		}
	}

	/**
	 * 获取字符串格式化的日期
	 * @return 字符串化的日期
	 */
	public final String getDateString()
	{
		// Uses the pattern and default locale captured when the application object was built.
		return sdfDate.format(new Date());
	}

	/**
	 * 获取字符串格式化的时间
	 * @return 字符串化的时间
	 */
	public final String getTimeString()
	{
		return timeFormat.format(new Date());
	}

	/**
	 * 获取字符串格式化的时间
	 * @return 字符串化的日期时间
	 */
	public final String getDateTimeString()
	{
		return sdfTime_ALL.format(new Date());
	}
	
	/**
	 * 写日志
	 * @param log 日志内容
	 */
	public abstract void writeLog(String log);
	
	/**
	 * 获取应用的key
	 * @return 应用的key
	 */
	public abstract String getAppKey();

	/**
	 * 获取本应用是否开启了特殊功能标记
	 * @return true表示开启了特殊功能；false表示关闭了特殊功能。
	 */
	public abstract boolean isFeatureEnabled();

	/**
	 * 打印用户安装的应用程序信息
	 */
	public void logInstalledApps()
	{
		try
		{
			List<PackageInfo> packages = this.getPackageManager().getInstalledPackages(0);
			for (int i = 0; i < packages.size(); i++)
			{
				PackageInfo packageInfo = packages.get(i);

				String appName = packageInfo.applicationInfo.loadLabel(this.getPackageManager()).toString();
				String packageName = packageInfo.packageName;
				String versionName = packageInfo.versionName;
				int versionCode = packageInfo.versionCode;
				String dataDir = packageInfo.applicationInfo.dataDir;

				boolean isActive = false;
				boolean isMine = false;

				// The running process list is fetched again for every installed package.
				ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> mRunningProcessList = new ArrayList<>();
				if (mActivityManager != null)
				{
					mRunningProcessList = mActivityManager.getRunningAppProcesses();
				}

				for (int j = 0; j < mRunningProcessList.size(); j++)
				{
					ActivityManager.RunningAppProcessInfo processInfo = mRunningProcessList.get(j);
					// A package counts as active only when a process name equals its display
					// label.
					if (processInfo.processName.equals(appName))
					{
						isActive = true;
						break;
					}
				}

				// 判断是否为用户安装的数据
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				{// 系统更新过的应用程序
					// Updated system apps are treated as user apps; only untouched system apps are
					// left out.
					isMine = true;
				}
				else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				{// 系统应用程序
					isMine = false;
				}
				else
				{// 完全用户安装
					isMine = true;
				}

				// 判断是否为第三方数据
				if (isMine)
				{
					// The entry goes through printException as a plain log line.
					LogTool.printException(appName + "==" + packageName + "==" + versionName + "==" + dataDir + "****");
				}
			}
		}
		catch (Exception e)
		{
			LogTool.printException(this + "====准备用户安装的应用程序列表发生异常！", e);
		}
	}

	/**
	 * 打印第三方应用程序的包名
	 */
	public void logThirdPartyApps()
	{
		try
		{
			// "pm list package -3" lists third-party packages; each output line is logged as it is
			// read.
			Process process = Runtime.getRuntime().exec("pm list package -3");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
LogTool.println			("MainActivity.runCommand, line=" + line, true);
			}
			reader.close();
			process.destroy();
		}
		catch (IOException e)
		{
LogTool.printException	("MainActivity.runCommand,e=", e);
		}
	}

	/**
	 * 检查是否开启了响应应用退出任务
	 * @return true应用已经开启了应用退出任务；false应用不存在自动的应用退出任务。
	 */
	public boolean isAutoExitScheduled()
	{
		// True from a posted auto exit until cancelAutoExit clears the handler.
		return mHandler != null;
	}

	/**
	 * 获取该应用的存储偏好
	 * @return 该应用的SharedPreferences
	 */
	public SharedPreferences getPrefs()
	{
		// Null until initialize has run.
		return prefs;
	}
}
