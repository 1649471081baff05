/*
 * Base activity on FragmentActivity that routes each lifecycle step into fixed hooks.
 * createActivity inflates the layout, reads the debug-log flag, restores saved state, registers
 * with the application, then runs initViews, initData and initListeners in that order. Each resume
 * registers a fresh receiver for ACTION_CLOSE_SYSTEM_DIALOGS and starts tasks. Each pause hides
 * the keyboard, unregisters that receiver and stops tasks, so resume and pause must stay paired.
 * Starting cancels the application's auto exit, and moving the task back schedules it.
 */
package igs.android.protocol.other;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import igs.android.protocol.tool.LogTool;

abstract public class BaseActivity2 extends FragmentActivity implements ActivityLifecycle{
	private boolean debug = false;
	private SystemDialogReceiver receiver = null;

	protected void createActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// Log calls made before this line print with the default of false.
		debug = BaseApplication.getInstance().isDebugPageVisible();
		
		LogTool.println(this + "====onCreate====savedInstanceState::"
				+ savedInstanceState,debug);
		
		// Saved state is restored before initViews, so the view hooks can use it.
		if (savedInstanceState != null){
			restoreState(savedInstanceState);
		}
		BaseApplication.getInstance().addActivity(this);
		initViews();
		initData();
		initListeners();
	}

	protected void restartActivity() {
		super.onRestart();
		LogTool.println(this + "====onRestart",debug);
	}

	protected void startUi() {
		super.onStart();
		LogTool.println(this + "====onStart",debug);
		
		// Coming back to the foreground undoes an auto exit scheduled by sendToBack.
		BaseApplication.getInstance().cancelAutoExit();
	}

	public boolean sendToBack(boolean nonRoot) {
		// The auto exit is scheduled only when the task really moved back.
		boolean moved = super.moveTaskToBack(nonRoot);
		if (moved) {
			BaseApplication.getInstance().scheduleAutoExit();
		}
		return moved;
	}

	protected void resumeUi() {
		super.onResume();
		LogTool.println(this + "====onResume",debug);

		receiver = new SystemDialogReceiver();
		IntentFilter homeFilter = new IntentFilter();
		homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		getApplicationContext().registerReceiver(receiver, homeFilter);
		
		startTasks();
		refreshData();
	}

	protected void pauseUi() {
		super.onPause();
		LogTool.println(this +"====onPause",debug);

		InputMethodUtil.hideSoftInput(this);

		// The null check and reset keep a second pause from unregistering the same receiver twice.
		if (receiver != null) {
			getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
		
		stopTasks();
	}

	protected void stopUi() {
		super.onStop();
		LogTool.println(this + "====onStop",debug);
	}

	protected void destroyUi() {
		super.onDestroy();
		LogTool.println(this + "====onDestroy",debug);

		// The order is the keyboard leak fix, then removal from the application's list, then
		// releaseResources.
		InputMethodUtil.fixInputMethodLeak(this);
		BaseApplication.getInstance().removeActivity(this);
		releaseResources();
	}

	public boolean handleTouch(MotionEvent event) {
		// The keyboard is hidden only when the finger lifts, not on down or move, and the event
		// still goes to the platform handler.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			InputMethodUtil.hideSoftInput(this);
		}
		return super.onTouchEvent(event);
	}

	public boolean handleKeyDown(int keycode, KeyEvent event) {
		LogTool.println(this + "====onKeyDown====keyCode::" + keycode + "==event::" + event,debug);
		return super.onKeyDown(keycode, event);

	}

	protected void saveInstanceState(Bundle outState) {
		LogTool.println(this + "====onSaveInstanceState====outState::" + outState,debug);
		// On a null outState neither saveState nor the platform save runs.
		if (outState != null) {
			saveState(outState);
			super.onSaveInstanceState(outState);
		}
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogTool.println(this + "====onRestoreInstanceState====savedInstanceState::" + savedInstanceState,debug);
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}


}
