/*
 * Turns two handleClick calls less than interval apart into one onDoubleClick; onClick is not
 * implemented here, so the subclass's onClick must forward to handleClick.
 */
package igs.android.protocol.other;

import android.view.View;

import igs.android.protocol.constants.shared.TimeSpace;

import java.util.Calendar;

/**
 * 此类为控件监听器，抽象方法为 onDoubleClick(View v);
 * 基本原理为：
 * 在500ms内连续两次调用handleClick(View v)则触发onDoubleClick(View v)方法
 */
public abstract class DoubleClickListener implements View.OnClickListener {

    /**点击时间间隔(500ms)*/
    private final int interval = TimeSpace.SECOND0_5;
    /**是否已经点击一次*/
	private boolean clickPending = false;
    /**上一次点击的时间*/
    private long lastClickTime = 0;

	
	public void handleClick(View v) {
        //获得当前时间毫秒数
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // A double click clears the flag, so a third quick click starts a new pair: clicks at 0,
        // 300 and 600 ms fire once, at 300.
        if ((clickPending) && (nowTime - lastClickTime < interval)) { //双击事件
            clickPending = false;
            onDoubleClick(v);  
        } else { // 单击事件
            clickPending = true;
            lastClickTime = nowTime;
        }
	}  
	
	/**  
	  * 双击事件
	  */  
	public abstract void onDoubleClick(View v);  
}
