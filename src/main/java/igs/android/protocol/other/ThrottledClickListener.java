/*
 * Drops handleClick calls that come within interval of the last accepted one; the subclass's
 * onClick must call handleClick.
 */
package igs.android.protocol.other;

import android.view.View;

import igs.android.protocol.constants.shared.TimeSpace;

import java.util.Calendar;

/**
 * 此类为控件监听器，抽象方法为 onSingleClick(View v);
 * 调用handleClick(View v)时，距上一次触发超过500ms才触发onSingleClick(View v)，用于防抖
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    /**点击时间间隔(500ms)*/
    private final int interval = TimeSpace.SECOND0_5;
    /**上一次点击的时间*/
    private long lastClickTime = 0;

	public void handleClick(View v) {
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // Time counts from the last accepted call, and the comparison is strict: with 500 ms,
        // calls at 0, 400 and 600 ms fire at 0 and 600.
        if ((nowTime - lastClickTime) > interval) {
            lastClickTime = nowTime;
            onSingleClick(v);
        }
	}

	
	/**
	  * 单击事件
	  */
	public abstract void onSingleClick(View v);  
}
