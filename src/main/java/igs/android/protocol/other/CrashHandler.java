/*
 * Acts as the process-wide handler for uncaught exceptions: install stores a context and the
 * previous default handler, then registers the single instance. When a thread dies, a toast is
 * shown from a helper thread and version and memory details are gathered into one line. The
 * exception is then logged, appended to the error log file, and that file's contents are passed to
 * writeLog. Last, the app's pages are finished after a delay. install must run before any crash,
 * because handleException reads context.
 */
package igs.android.protocol.other;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.Toast;

import igs.android.protocol.constants.shared.TimeSpace;
import igs.android.protocol.tool.LogTool;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	//系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	//CrashHandler实例
	static class SingletonHolder{
		private SingletonHolder(){
		}

		/**
		 * With the holder idiom the instance is created when getInstance first touches this class,
		 * and class initialization makes that creation happen once.
		 */
		private static final CrashHandler INSTANCE = new CrashHandler();
	}
	//上下文
	private Context context;

	//保证只有一个CrashHandler实例
	private CrashHandler(){
	}
	
	//获取CrashHandler实例
	public static CrashHandler getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	/** 初始化
	 *  注册context对象，获取系统默认的UncaughtException处理器，
	 * 设置该CrashHandler为程序的默认处理器
	 * 
	 * @param ctx
	 */
	public void install(Context ctx){
		context = ctx;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	/**当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null exception, so the previous handler is
		// called only then; every non-null exception ends in exitApp.
		if(!handleException(thread, ex) && mDefaultHandler != null){
			mDefaultHandler.uncaughtException(thread, ex);
		}else{
			exitApp();
		}
	}
	
	/**自定义异常处理：收集异常信息；写入错误日志
	 * 
	 * @param ex
	 * @return true：已处理异常信息；false：未处理
	 */
	private boolean handleException(Thread thread, Throwable ex){
		 if (ex == null) { 
	         return false; 
	     }
		 new Thread(){
			 public void run(){
				 // Toast needs a thread with a Looper; loop keeps this helper thread running so
				 // the toast can show while the crashing thread goes on collecting data.
				 Looper.prepare();
				 Toast.makeText(context, "程序发生异常！将要退出！", Toast.LENGTH_LONG).show();
				 Looper.loop();
			 }
		 }.start();
	     //收集设备信息、版本信息
		try{
			PackageManager pm = context.getPackageManager(); 
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        String versionName = "未知";
	        if (pi != null) { 
	            versionName = pi.versionName; 
	        } 
            ActivityManager activityManager = (ActivityManager)BaseApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);//获取到activity管理器
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memInfo);
			android.os.Debug.MemoryInfo processMemoryInfo[] = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});//获取当前进程的内存值以KB为单位
			int memorydalvikPrivateDirty = processMemoryInfo[0].dalvikPrivateDirty;
			String exInfo = BaseApplication.getInstance().getDateTimeString() + "====版本名称：：" + versionName + "====当前可用内存：：" + memInfo.availMem
					+ "Byte，即" + Formatter.formatFileSize(BaseApplication.getInstance(), memInfo.availMem) + "====程序最大内存::"
					+ activityManager.getMemoryClass() + "MB====当前程序已占用的内存为：："
					+ memorydalvikPrivateDirty + "KB====" + thread.getName() + "出现未捕获异常！程序意外终止！";
			// Wrapping the throwable in an Exception lets the casts below succeed even when it is
			// an Error.
			ex = new Exception(ex);
	        LogTool.printException(exInfo, (Exception)ex);
			FileCache.saveErrorLog(exInfo, (Exception)ex);
			String log = FileCache.readErrorLog();
			BaseApplication.getInstance().writeLog(log);
		}catch(PackageManager.NameNotFoundException e){
			LogTool.printException("获取app的版本信息发生异常！", e);
		}catch (Exception e){
			LogTool.printException("Crash处理发生未知异常！", e);
		}
	     return true; 
	}

	/**
	 * 延时结束应用
	 */
	private void exitApp(){
		try{
			LogTool.println("发生未捕获异常，3秒后强制结束应用。", true);
			Thread.sleep(TimeSpace.SECOND3);
			BaseApplication.getInstance().finishPage();
		}catch(Exception e){
			LogTool.printException("强制结束应用发生异常！", e);
			// If finishing the pages fails, the process is ended directly.
			System.exit(0);
		}
	}
}
