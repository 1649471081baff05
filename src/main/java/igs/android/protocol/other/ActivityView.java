package igs.android.protocol.other;

import android.app.Activity;

/**
 * A page abstraction that exposes its host Activity, item text by position, a count, and enabled
 * and checked state.
 */
public interface ActivityView {
    String getName();

    String getDescription();

    //获得当前活动。
    Activity getActivity();

    void finishPage();

    void reset();

    String getSerial();

    String getAddress();

    String getMacAddress();

    String getItemText(int position);

    int getCount();

    boolean isVisible();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isChecked();

    int getPosition();
}
