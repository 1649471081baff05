/*
 * Shows one toast at a time, only when ProtocolBluetooth allows toasts, and hides it after its own
 * delay. Each call cancels the previous toast and its pending dismiss, shows a new long toast
 * placed by gravity, then posts DismissThread on a new Handler. Handler() needs a Looper, so
 * callers must be on a looper thread such as the UI thread.
 */
package igs.android.protocol.tool;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import igs.android.protocol.bluetooth.ProtocolBluetooth;
import igs.android.protocol.constants.shared.TimeSpace;
import igs.android.protocol.other.Callback;

@Callback
public class ToastCustom
{
	private static Toast mToast = null;
	
	private static Handler mHandler = null;
	
	private static DismissThread dismissTask = null;
	
	public static void showToast(Context context, CharSequence text, int duration) {
		showToast(context, text, duration, Gravity.BOTTOM);
	}
	
	public static void showToast(Context context, CharSequence text, int duration, int gravity) {
		if(ProtocolBluetooth.getBool_ShowToast())
		{
			cancel();
			
			// Always long, so the posted dismiss rather than Toast decides when it disappears.
			mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			
			float density = context.getResources().getDisplayMetrics().density;
			
			if(gravity == Gravity.CENTER || gravity == Gravity.CENTER_VERTICAL)
				mToast.setGravity(gravity|Gravity.CENTER_HORIZONTAL, 0, 0);
			else
				mToast.setGravity(gravity|Gravity.CENTER_HORIZONTAL, 0, (int)(100 * density + 0.5f));
			
			mToast.show();
			
			// Toast constants map to TimeSpace values; other values are milliseconds, with
			// negatives set to SECOND1 and large values capped at SECOND3_5.
			if(duration == Toast.LENGTH_SHORT)
				duration = TimeSpace.SECOND2;
			else if(duration == Toast.LENGTH_LONG)
				duration = TimeSpace.SECOND3_5;
			else if(duration < 0)
				duration = TimeSpace.SECOND1;
			else if(duration > TimeSpace.SECOND3_5)
				duration = TimeSpace.SECOND3_5;
			
			mHandler = new Handler();
			dismissTask = new DismissThread();
			
			mHandler.postDelayed(dismissTask,duration);
		}
	}
	
	private static void cancel() {
		if(null != mHandler && null != dismissTask)
		{
			mHandler.removeCallbacks(dismissTask);
			mHandler = null;
			dismissTask = null;
		}
		
		if(null != mToast)
		{
			mToast.cancel();
			mToast = null;
		}
	}
	
	/**
	 * Posted as a Runnable and never started as a thread, so it runs on the Handler's looper.
	 */
	static class DismissThread extends Thread 
	{
		@Override
		public void run() {
			if(null != mToast)
			{
				mToast.cancel();
				mToast = null;
			}
		}
	}
}
