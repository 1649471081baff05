package igs.android.protocol.other;

import igs.android.protocol.constants.shared.TimeSpace;
import igs.android.protocol.tool.LogTool;

/**
 * 循环线程基类
 */
public abstract class LoopThread implements Runnable 
{
	/**
	 * 控制循环的互斥对象
	 */
	private final byte[] lock = new byte[0];

	/**
	 * 线程名称
	 */
	private String threadName = null;
	/**
	 * 线程当前是否正在执行标志
	 */
	private volatile boolean running = false;
	/**
	 * 线程启动延时时间(毫秒)
	 */
	private int delayMillis = 0;

	/**
	 * 循环周期等待的超时时间
	 */
	private int waitTimeout = TimeSpace.MINUTE1;// 1分钟

	/**
	 * 是否循环模式标志
	 */
	private final boolean repeat;
	/**
	 * 线程是否进行循环标志
	 */
	private volatile boolean looping = false;
	/**
	 * 线程当前循环周期是否完毕标志
	 */
	private volatile boolean cycleDone = false;
	
	/**
	 * 循环线程是否可以等待(在循环周期结束后按超时设置进行等待)。
	 */
	private final boolean waitable;

	/**
	 * 循环线程实例的构造函数
	 * @param repeat 是否为循环线程。true为循环模式，false为单次模式。
	 */
	protected LoopThread(boolean repeat)
	{
		this.repeat = repeat;
		this.waitable = true;
	}

	/**
	 * 循环线程实例的构造函数
	 * @param repeat 是否为循环线程。true为循环模式，false为单次模式。
	 * @param waitable 循环线程在循环周期结束后是否需要等待。
	 */
	protected LoopThread(boolean repeat, boolean waitable)
	{
		this.repeat = repeat;
		this.waitable = waitable;
	}

	/**
	 * 线程执行体：按延时启动后反复执行循环体，直到循环停止
	 */
	@Callback
	@Override
	public final void run()
	{
		try
		{
			running = true;
			LogTool.println("线程【" + threadName + "】启动。", true);

			if (delayMillis > 0)
			{
				Thread.sleep(delayMillis);
			}			

			// Single mode leaves looping false, so the body runs once. Repeat mode loops until
			// stopLoop clears looping.
			this.looping = repeat;
			// 循环单次循环体
			do
			{
				// Each cycle starts marked done; start or stopLoop clears the mark to skip onCycleEnd.
				cycleDone = true;
				try
				{
					// 6：线程周期执行内容
					loopBody();
				}
				catch (Exception ex)
				{
					// Exceptions from loopBody are logged and the loop goes on. Only an interrupt
					// during the delay or the wait ends the thread.
					LogTool.printException("线程【" + threadName + "】循环体执行发生未知异常！继续下一次循环！", ex);
				}
				
				// 等待
				if (waitable)
				{
					synchronized (lock)
					{
						// A timeout of 0 waits with no limit until start or stopLoop calls
						// notify. A stopLoop that came during loopBody cleared running, and its
						// notify is gone, so the thread then leaves without waiting.
						if (running)
						{
							lock.wait(waitTimeout);
						}
					}
				}
				
				// stopLoop clears cycleDone, so a run stopped during the body or the wait skips
				// onCycleEnd.
				if (cycleDone)
				{
					// 7：步骤6中可能由于外部再次调用了”循环重启“动作，此时不要执行个”当前循环周期完毕“动作
					onCycleEnd();
				}
			} while (looping);

		}
		catch (InterruptedException ex)
		{
			LogTool.printException("线程【" + threadName + "】等待发生异常！", ex);
		}
		finally
		{
			running = false;
			
			LogTool.println("线程【" + threadName + "】停止。", true);
			onThreadExit();
		}
		
	}
	
	/**
	 * 满足条件判断的循环语句
	 * @throws Exception 为子类处理未知异常提供便利
	 */
	protected abstract void loopBody() throws Exception;
	
	/**
	 * 当前循环周期完毕
	 */
	protected abstract void onCycleEnd();
	
	/**
	 * 当前线程执行结束
	 */
	protected abstract void onThreadExit();

	/**
	 * 循环线程的启动
	 */
	public final void start()
	{
		if (running)
		{
			if (repeat)
			{// 8：循环线程进入下一个周期
				// The notify below ends the current wait, so the next cycle starts at once instead
				// of after the timeout.
				looping = true;
				cycleDone = false;

				if (waitable)
				{// 唤醒线程
					synchronized (lock)
					{
						lock.notify();
					}
				}
			}
			else
			{// 9：单次循环线程的重启
				// The old run is only told to stop. A new thread then runs this same object
				// without waiting for the old one to finish.
				stopLoop();
				

				if (null == threadName || "".equals(threadName))
				{// 首次启动时设置线程名称
					threadName = this.toString();
				}
				Thread thread = new Thread(this, threadName);
				// 3：启动线程
				thread.start();
			}
		}
		else
		{
			if (null == threadName || "".equals(threadName))
			{// 首次启动时设置线程名称
				threadName = this.toString();
			}
			Thread thread = new Thread(this, threadName);
			// 3：启动线程
			thread.start();
		}
		
	}

	/**
	 * 重启线程
	 */
	public final void restart()
	{
		stopLoop();
		// stopLoop clears running first, so start always starts a new thread here, in either
		// mode.
		start();
	}

	/**
	 * 停止线程的循环
	 */
	public void stopLoop()
	{
		if (running)
		{
			running = false;
			looping = false;
			cycleDone = false;
			
			if (waitable)
			{
				synchronized (lock)
				{
					lock.notify();// 马上唤醒线程以保证立即退出循环
				}
			}
		}
	}

	/**
	 * 设置线程名称
	 * 
	 * @param additionalName
	 *            附加名称
	 */
	public void setThreadName(String additionalName)
	{
		if (null == additionalName || "".equals(additionalName))
		{
			this.threadName = this.toString();
		}
		else
		{
			this.threadName = this + "_" + additionalName;
		}
	}

	/**
	 * 设置线程延时启动的毫秒数
	 * 
	 * @param millis
	 *            线程延时启动的毫秒数
	 */
	public void setDelay(int millis)
	{
		if (millis > 0)
		{// 具备合理的参数设置
			this.delayMillis = millis;
		}
		else
		{
			this.delayMillis = 0;// 不延时，立即启动
		}
	}

	/**
	 * 获取当前循环周期等待的超时(毫秒)数
	 * @return 当前循环周期等待的超时(毫秒)数
	 */
	public int getTimeout()
	{
		return this.waitTimeout;
	}

	/**
	 * 设置当前循环周期等待的超时(毫秒)数
	 * @param millis 预期的设置的超时(毫秒)数
	 */
	public void setTimeout(int millis)
	{
		if (millis >= 0)
		{// 具备合理的参数设置
			this.waitTimeout = millis;
		}
		else
		{
			// Negative values restore the 60-second default; 0 is kept.
			this.waitTimeout = TimeSpace.MINUTE1;// 1分钟
		}
	}

	/**
	 * 获取循环线程当前是否正在运行
	 * 
	 * @return true循环线程仍然处于执行状态，false循环线程已经退出。
	 */
	public final boolean isRunning()
	{
		return running;
	}
}
