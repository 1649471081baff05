/*
 * Fixes LoopThread to single mode, where start on a running instance stops the current loop and
 * starts a new thread; subclasses supply all three hooks.
 */
package igs.android.protocol.other;

/**
 * 循环线程基类
 *
 */
public abstract class SingleLoopThread extends LoopThread 
{
	/**
	 * 循环线程对象实例的构造函数
	 */
	protected SingleLoopThread()
	{
		super(false);
	}

	/**
	 * 满足条件判断的循环体
	 * @throws Exception 为子类处理未知异常提供便利
	 */
	@Override
	protected abstract void loopBody() throws Exception;
	
	/**
	 * 当前循环周期完毕
	 */
	@Override
	protected abstract void onCycleEnd();

	/**
	 * 当前线程执行结束
	 */
	@Override
	protected abstract void onThreadExit();
	
}
