/*
 * Shows or hides the soft keyboard for an Activity through InputMethodManager, and clears
 * InputMethodManager's references to an Activity's views by reflection. Each method takes the
 * Activity directly and does nothing when it is null; no state is kept between calls.
 */
package igs.android.protocol.other;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import igs.android.protocol.tool.LogTool;

import java.lang.reflect.Field;

public class InputMethodUtil {

    /**
     * 显示系统输入法
     */
    public static void showSoftInput(Activity context) {
        if (context != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggling shows the keyboard when hidden and hides it when shown. SHOW_FORCED is the
            // show flag, the first argument.
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * 隐藏系统输入法
     */
    public static void hideSoftInput(Activity context) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the focused view, so with nothing focused the keyboard
            // is left as it is.
            if(context.getCurrentFocus()!=null){
                imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * 修复输入法的内存泄漏
     */

    public static void fixInputMethodLeak(Activity activity) {
        try {
            if(activity!=null){
                InputMethodManager mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // These are private field names of InputMethodManager read by reflection; if one
                // does not exist, getDeclaredField throws, the catch below logs it, and the fields
                // after it are left untouched.
                String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
                Field field = null;
                Object obj_get = null;
                for (String param : arr) {
                    field = mInputMethodManager.getClass().getDeclaredField(param);
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    obj_get = field.get(mInputMethodManager);
                    if (obj_get != null && obj_get instanceof View) {
                        View v_get = (View) obj_get;
                        // Only views whose context is this activity are cleared. The first view
                        // held for any other context stops the loop, so fields after it are not
                        // checked, and null or non-View values are skipped.
                        if (v_get.getContext() == activity) {
                            field.set(mInputMethodManager, null);
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogTool.printException("修复输入法发生未知异常！", e);
        }
    }

}
