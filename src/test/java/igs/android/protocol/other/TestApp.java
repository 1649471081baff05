/*
 * Supplies BaseApplication's hooks from static fields that tests set and read back, so a test can
 * change the app's answers and observe its calls without a handle on the instance. reset counts
 * calls in resets, and writeLog collects lines in logs.
 */
package igs.android.protocol.other;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's part in the tests: an application that builds on BaseApplication. */
public class TestApp extends BaseApplication {
    static String appKey = null;
    static int count = 0;
    static boolean featureEnabled = false;
    static final List<String> logs = new ArrayList<>();
    static int resets = 0;

    @Override
    public void onCreate() {
        // the host's external storage is mounted, so the app folder lies in Robolectric's temporary one
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // initApp runs after storage is marked mounted, so it sees external storage as available.
        initApp();
    }

    @Override
    public String getName() {
        return "TestApp";
    }

    @Override
    public void reset() {
        resets++;
    }

    @Override
    public int getAutoExitDelay() {
        // count doubles as the auto-exit delay and starts at 0.
        return count;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public void writeLog(String log) {
        logs.add(log);
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public boolean isFeatureEnabled() {
        return featureEnabled;
    }
}
