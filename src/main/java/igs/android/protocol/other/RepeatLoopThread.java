package igs.android.protocol.other;

/**
 * 循环线程基类
 *
 */
public abstract class RepeatLoopThread extends LoopThread 
{
	/**
	 * 循环线程对象实例的构造函数
	 */
	protected RepeatLoopThread()
	{
		// onCycleEnd is final and empty here: a repeating cycle needs nothing done at its end.
		super(true);
	}
	
	/**
	 * 循环线程对象实例的构造函数
	 * @param waitable 是否需要在循环周期结束后进行等待。
	 */
	protected RepeatLoopThread(boolean waitable)
	{
		super(true, waitable);
	}

	/**
	 * 满足条件判断的循环体
	 * @throws Exception 为子类处理未知异常提供便利
	 */
	@Override
	protected abstract void loopBody() throws Exception;
	
	/**
	 * 当前线程执行结束
	 */
	@Override
	protected abstract void onThreadExit();
	
	/**
	 * 当前循环周期完毕。循环线程一个循环周期结束后不会做额外的处理。
	 */
	@Override
	protected final void onCycleEnd()
	{
		//循环线程一个循环周期结束后不会做额外的处理！
	}
}
