/*
 * Static logger that, while debug mode is on, writes lines stamped with time, level, thread and
 * caller to logcat and optionally appends them to a per-day text file. Each public print method
 * builds the prefix and passes it to synchronized OutLog. OutLog reopens the file when no name is
 * set or when the message's date no longer matches the file name, then writes. The
 * enableDebugModel variants choose the outputs and close any open file so the next line reopens
 * it. disableDebugModel stops all output.
 */
package igs.android.protocol.tool;

import android.util.Log;

import igs.android.protocol.other.Callback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Callback
public class LogTool 
{
	public final static boolean DebugImportant = true;
	
	/**
	 * Joins class, method and line in the caller string; the console tag is cut at its first
	 * occurrence.
	 */
	private final static String Separator = "#*#";
	
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
	private static SimpleDateFormat sdfTime_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	
	/**
	 * Joined directly to the file name, so the directory must end with a path separator.
	 */
	private static String LogPath_Absolute = null;
	
	/**
	 * Null means the file must be reopened on the next OutLog call.
	 */
	private static String LogName = null;
	
	private static boolean DebugModel = false;
	
	/**
	 * println(Object) logs at level 0, so raising this above 0 silences it.
	 */
	private static int DebugLimit = 0;
	
	private static boolean DebugOut_Console = false;
	
	private static boolean DebugOut_File = false;
	
	private static PrintStream FileOut = null;
	
	/**
	 * Sets LogName even in console-only mode, and opens the file only when file output is on.
	 * Failures are only reported to logcat and leave FileOut null. Because LogName is still set,
	 * OutLog does not retry until the date changes or the file is closed.
	 */
	private static void init()
	{
		try
		{
			LogName = todayLogName();
			
			if(DebugOut_File)
			{
				File fpath = new File(LogPath_Absolute);
				
				if(!fpath.exists())
					Log.w(LogTool.class.getName(), "日志目录不存在，创建目录结果：" + fpath.mkdirs());
				
				File fname = new File(LogPath_Absolute + LogName);
				
				if(!fname.exists())
					Log.w(LogTool.class.getName(), "日志文件不存在，创建新文件结果：" + fname.createNewFile());
				
				// Opened in append mode, so later opens on the same day keep earlier lines.
				FileOut = new PrintStream(new FileOutputStream(fname,true));
			}
		}
		catch(FileNotFoundException ffe) 
		{Log.e(LogTool.class.getName(), "找不到文件！____" + LogPath_Absolute + LogName, new Exception("找不到文件！____" + LogPath_Absolute + LogName));} 
		catch(IOException ioe) 
		{Log.e(LogTool.class.getName(), "创建文件失败！____" + LogPath_Absolute + LogName, new Exception("创建文件失败！____" + LogPath_Absolute + LogName));}
		catch(Exception e) 
		{Log.e(LogTool.class.getName(), "日志输出工具初始化发生未知异常！", new Exception("日志输出工具初始化发生未知异常！"));}
	}
	
	private synchronized static void OutLog(String info, Exception e) {
		try
		{
			if(DebugModel)
			{
				// Every message starts with now(), whose first part matches LogName without ".txt"
				// (yyyy-MM-dd). When the day rolls over the prefix no longer matches, so the old
				// file is closed and the new day's file is opened.
				if(null == LogName 
						|| !info.contains(LogName.substring(0, LogName.lastIndexOf("."))))
				{
					closeLogFile();
					init();
				}
				
				String sCall = getCaller();//调用者信息
				
				if(DebugOut_File)
				{
					if(null != FileOut)
					{
						FileOut.println(info + "====" + sCall + "\r");
						
						if(e != null)
						{
							e.printStackTrace(FileOut);
							FileOut.println("\r");
						}
					}
					else
						Log.e(LogTool.class.getName(), info + "====" + sCall, new Exception("文件输出流FileOut为空！！！"));
				}
				
				if(DebugOut_Console)
				{
					// Reduces the caller string to a class name for the logcat tag, e.g.
					// "a.b.Foo$1#*#run#*#42" becomes "a.b.Foo".
					String tag = sCall;
					
					if(null != tag)
					{
						if(tag.contains(Separator))
							tag = tag.substring(0, tag.indexOf(Separator));
						
						if(tag.contains("$"))
							tag = tag.substring(0, tag.indexOf("$"));
					}
					
					Log.w(tag, info + "====" + sCall, e);
				}
			}
		}
		catch(Exception exp)
		{Log.e(LogTool.class.getName(), "输出日志发生未知异常！", exp);}
	}
	
	/**
	 * Walks the stack from its newest frame: the first LogTool frame turns skipping on, and the
	 * next frame of another class is the caller. Returns "" if none is found.
	 */
	private static String getCaller() {
		String result = "";
		
		boolean injumpframe = false;
		
		String CurrentClass = getFullClassName();
		
		StackTraceElement[] stes = new Throwable().getStackTrace();
		
		for (StackTraceElement ste : stes) 
		{
			String tmpclz = ste.getClassName();
			
			if (!injumpframe && tmpclz.equals(CurrentClass)) 
				injumpframe = true;
			else if (injumpframe && !tmpclz.equals(CurrentClass)) 
			{
				result = tmpclz 
						+ Separator + ste.getMethodName() 
							+ Separator + ste.getLineNumber();
		
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The anonymous class is named like LogTool$1; cutting at the last '$' yields LogTool's full
	 * name.
	 */
	private static String getFullClassName() {
		return new Object() {
			private String getOuterClassName() {
				String fullClassName = this.getClass().getName();
				
				if (fullClassName.lastIndexOf('$') != -1) 
					fullClassName = fullClassName.substring(0,fullClassName.lastIndexOf('$'));
				
				return fullClassName;
			}
		}.getOuterClassName();
	}
	
	public static void printException(String exception, Exception e) {
		OutLog(now() + "____Debug级别:Exception____" + Thread.currentThread() + "____" + exception, e);
	}
	
	public static void printException(String exception) {
		OutLog(now() + "____Debug级别:Exception____" + Thread.currentThread() + "____" + exception, null);
	}
	
	/**
	 * Logs only when important is true, and the level text then reads "true".
	 */
	public static void println(String msg, boolean important) {
		if(important)
			OutLog(now() + "____Debug级别:" + important + "____" + Thread.currentThread() + "____" + msg, null);
	}
	
	/**
	 * Levels at or above DebugLimit are written, e.g. limit 3 passes level 3 and drops level 2.
	 */
	public static void println(String msg, int level) {
		if(level >= DebugLimit)
			OutLog(now() + "____Debug级别:" + level + "____" + Thread.currentThread() + "____" + msg, null);
	}
	
	public static void println(Object obj) {
		if(obj == null)
			println("null", 0);
		else
			println(obj.toString(), 0);
	}
	
	/**
	 * 启用调试模式
	 * 日志输出到 控制台
	 */
	public static synchronized void enableDebugModel() {
		// Console only; clearing the path and closing the file stop any further file writes.
		DebugModel = true;
		
		DebugOut_Console = true;
		DebugOut_File = false;
		
		LogPath_Absolute = null;
		closeLogFile();
	}
	
	/**
	 * 启用调试模式
	 * 日志输出到 【控制台】和【文件】
	 * 
	 * @param path	日志文件绝对目录
	 */
	public static synchronized void enableDebugModel(String path) {
		DebugModel = true;
		
		DebugOut_Console = true;
		DebugOut_File = true;
		
		LogPath_Absolute = path;
		// 下一条日志按新的目录重新打开当天的日志文件
		closeLogFile();
	}
	
	/**
	 * 禁用调试模式
	 */
	public static synchronized void disableDebugModel() {
		// Print calls still build their strings, but OutLog writes nothing.
		DebugModel = false;
		closeLogFile();
	}
	
	/**
	 * 关闭已打开的日志文件，再次输出到文件时重新打开当天的日志文件
	 */
	private static void closeLogFile() {
		// Clearing the name forces init on the next OutLog call.
		LogName = null;
		if(null != FileOut)
		{
			FileOut.flush();
			FileOut.close();
			FileOut = null;
		}
	}
	
	/**
	 * 设置调试日志级别下限
	 * 
	 * 高于等于此等级的输出，低于此等级的，不进行输出
	 * 
	 * 该调试级别仅对 {@link LogTool#println(String, int)} 方法起效
	 */
	public static void setDebugLimit(int level) {
		DebugLimit = level;
	}
	
	/**
	 * 获取日志绝对路径
	 */
	public static String getLogFullPath_Absolute() {
		return LogPath_Absolute + LogName;
	}
	
	/**
	 * 获取日志名，尚未设置时为当天的日志名（不设置LogName，OutLog据此判断是否重新打开文件）
	 */
	public static String getLogName() {
		return null == LogName ? todayLogName() : LogName;
	}
	
	/**
	 * 当天的日志名，如2026-12-16.txt
	 */
	private static String todayLogName() {
		// SimpleDateFormat is not thread-safe, so each shared formatter is used under its own lock.
		synchronized (sdfDate) {
			return sdfDate.format(new Date()) + ".txt";
		}
	}
	
	/**
	 * 当前时间，如2026-12-16 08:30:00
	 */
	private static String now() {
		synchronized (sdfTime_ALL) {
			return sdfTime_ALL.format(new Date());
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if(FileOut != null)
		{
			FileOut.close();
			FileOut = null;
		}
	}
}
