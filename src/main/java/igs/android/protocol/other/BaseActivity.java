/*
 * Supplies lifecycle handlers that call the matching Activity super method and add shared page
 * work. Setup shows the layout, reads saved state, registers the page with the BaseApplication
 * singleton, then runs initViews, initData and initListeners in that order. Start cancels a
 * pending auto exit, and moveToBackground schedules one. Resume and pause pair up: resume sets the
 * foreground flag, registers a close-system-dialogs receiver on the application context and calls
 * resumeWork and refreshView, while pause hides the keyboard, unregisters that receiver and calls
 * pauseWork. Destroy removes the page from the application list before releaseResources.
 */
package igs.android.protocol.other;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import igs.android.protocol.tool.LogTool;

/**
 * 活动页面基类。
 */
public abstract class BaseActivity extends Activity implements ActivityCallbacks
{
	/**
	 * 是否进行调试输出
	 */
	private boolean debugOut = false;
	
	/**
	 * 当前Activity实例是否处于前台（Activity可见）
	 */
	private boolean resumed = false;

	/**
	 * 关闭系统对话框的广播接收器
	 */
	private SystemDialogReceiver closeDialogReceiver = null;

	/**
	 * 执行活动页面的创建
	 * @param savedInstanceState 保存的页面状态数据
	 */
	protected void setupActivity(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout is set before initViews runs, so its views already exist there.
		setContentView(this.getLayoutId());
		// BaseApplication.initialize must have run first. The base isDebugPageVisible returns false,
		// which turns this logging off.
		this.debugOut = BaseApplication.getInstance().isDebugPageVisible();

		LogTool.println(this + "====onCreate====savedInstanceState::" + savedInstanceState, debugOut);
		
		// A fresh page gets a null bundle, so readState runs only when the page is recreated with
		// saved state.
		if (savedInstanceState != null)
		{
			this.readState(savedInstanceState);
		}
		
		// addActivity drops any older entry for this page first, so the application list holds it
		// once, as the newest entry.
		BaseApplication.getInstance().addActivity(this);

		//界面实例化
		initViews();
		
		//数据实例化
		initData();
		
		//界面与回调接口的关联
		initListeners();
	}

	/**
	 * 执行活动页面的重启
	 */
	protected void handleRestart()
	{
		super.onRestart();

		LogTool.println(this + "====onRestart", debugOut);
	}

	/**
	 * 执行活动页面的开启
	 */
	protected void handleStart()
	{
		super.onStart();


		LogTool.println(this + "====onStart", debugOut);

		// This also clears the application's handler, so isAutoExitScheduled reports false
		// afterwards.
		BaseApplication.getInstance().cancelAutoExit();
	}

	public boolean moveToBackground(boolean nonRoot)
	{
		// Schedules the auto exit once the task has moved back; handleStart cancels it when a page
		// starts again.
		boolean moved = super.moveTaskToBack(nonRoot);
		// moveTaskToBack returns false when nothing moved, for example nonRoot false on a page
		// that is not the task root; no exit is scheduled then.
		if (moved)
		{
			BaseApplication.getInstance().scheduleAutoExit();
		}

		return moved;
	}

	/**
	 * 执行活动页面的恢复
	 */
	protected void handleResume()
	{
		super.onResume();


		resumed = true;
		LogTool.println(this + "====onResume", debugOut);

		// A new receiver is made on each resume and handlePause unregisters it, so resume and
		// pause must alternate; it is unregistered through the application context because it was
		// registered there.
		closeDialogReceiver = new SystemDialogReceiver();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.getApplicationContext().registerReceiver(closeDialogReceiver, filter);

		resumeWork();

		//数据绘制
		refreshView();
	}

	/**
	 * 执行活动页面的暂停
	 */
	protected void handlePause()
	{
		super.onPause();


		resumed = false;
		LogTool.println(this + "====onPause", debugOut);

		InputMethodUtil.hideSoftInput(this);

		// The null check keeps a pause with no registered receiver from calling
		// unregisterReceiver.
		if (closeDialogReceiver != null)
		{
			this.getApplicationContext().unregisterReceiver(closeDialogReceiver);// 取消注册
			closeDialogReceiver = null;
		}

		pauseWork();
	}

	/**
	 * 执行活动页面的停止
	 */
	protected void handleStop()
	{
		super.onStop();


		LogTool.println(this + "====onStop", debugOut);
	}

	/**
	 * 执行活动页面的销毁
	 */
	protected void handleDestroy()
	{
		super.onDestroy();


		LogTool.println(this + "====onDestroy", debugOut);

		InputMethodUtil.fixInputMethodLeak(this);
		
		// After this, getActivity and finishPage no longer see this page.
		BaseApplication.getInstance().removeActivity(this);
		
		//资源释放
		releaseResources();
	}

	/**
	 * 执行页面Touch事件响应
	 * @param event 事件对应的手势动作
	 * @return true已经过滤；false继续向下过滤
	 */
	public boolean handleTouch(MotionEvent event)
	{
		// Only the finger release hides the keyboard, so moves within a touch leave it alone.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{// 如果输入法正在显示，则隐藏输入法
			InputMethodUtil.hideSoftInput(this);
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * 执行页面物理按键调用
	 * @param keyCode 物理按键的键码
	 * @param event 按键响应所对应的事件对象
	 * @return true已经过滤；false继续向下过滤
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		LogTool.println(this + "====onKeyDown====keyCode::" + keyCode + "==event::" + event, debugOut);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 保存界面状态
	 * @param outState 用于存储页面状态变量值
	 */
	protected void saveState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		LogTool.println(this + "====onSaveInstanceState====outState::" + outState, debugOut);

		if (outState != null)
		{
			this.writeState(outState);
		}
	}
	
	/**
	 * 恢复界面状态
	 * @param savedInstanceState 用于存储页面状态变量值。
	 */
	protected void restoreState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		LogTool.println(this + "====onRestoreInstanceState====savedInstanceState::" + savedInstanceState, debugOut);

		if (savedInstanceState != null)
		{
			this.readState(savedInstanceState);
		}
	}

	public boolean isInForeground()
	{
		// True from handleResume until the next handlePause.
		return this.resumed;
	}
}
