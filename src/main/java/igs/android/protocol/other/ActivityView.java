package igs.android.protocol.other;

import android.app.Activity;

/**
 * What the application offers its pages: its name and folder, the front Activity, the exit, the
 * storage paths, the auto-exit delay and the debug switches.
 */
public interface ActivityView {
    String getName();

    String getAppDir();

    //获得当前活动。
    Activity getActivity();

    void finishPage();

    void reset();

    String getWritableSdPath();

    String getInternalSdPath();

    String getExternalSdPath();

    String getExternalSdPath(int index);

    int getAutoExitDelay();

    boolean isDebugPageVisible();

    boolean isDebugOutputEnabled();

    void setDebugOutputEnabled(boolean enabled);

    boolean isDebugOutputAllowed();

    int getPosition();
}
