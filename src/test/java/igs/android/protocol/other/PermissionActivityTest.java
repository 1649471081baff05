/*
 * Builds a StartPage, an activity on BasePermissionActivity, and follows what happens after its
 * start-up permission check. Building the page issues a request for the storage permission, which
 * Robolectric's shadow records. Each test then feeds onRequestPermissionsResult a grant, an empty
 * result or a denial. A grant leads to onNoUpdate, which the test waits for on the main looper. A
 * denial opens dialogs whose buttons are clicked, and the rationale setting decides which dialog
 * appears; TestApp's resets counter shows whether the app was reset.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** PermissionActivity and BasePermissionActivity, from the check at start to the dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PermissionActivityTest {

    /** An app's first page on BasePermissionActivity, wired as the handle methods' comments say. */
    public static class StartPage extends BasePermissionActivity {
        /**
         * Set by onNoUpdate; the tests poll it to learn that the update check finished.
         */
        boolean noUpdate = false;

        @Override protected void onCreate(Bundle b) { createActivity(b); }
        @Override protected void onStart() { startUi(); }
        @Override protected void onResume() { resumeUi(); }
        @Override protected void onPause() { pauseUi(); }
        @Override protected void onStop() { stopUi(); }
        @Override protected void onDestroy() { destroyUi(); }
        /**
         * Forwarded so that the test's direct call reaches the base class's result handling.
         */
        @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
            handlePermissionResult(code, permissions, results);
        }
        @Override public void onNoUpdate() { noUpdate = true; }
        @Override public void onUpdateDeclined() { }
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void restoreState(Bundle b) { }
        @Override public void saveState(Bundle b) { }
        @Override public void initViews() { }
        @Override public void initData() { }
        @Override public void initListeners() { }
        @Override public void startTasks() { }
        @Override public void stopTasks() { }
        @Override public void refreshData() { }
        @Override public void releaseResources() { }
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private StartPage page;

    @Before
    public void setUp() {
        // Static fields outlive a single test, so the key is cleared before the page is built.
        TestApp.appKey = null;
        // setup() takes the page through create, start and resume, and the permission request is
        // made during that run.
        page = Robolectric.buildActivity(StartPage.class).setup().get();
    }

    private ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(page).getLastRequestedPermission();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aMissingPermissionIsRequestedAndAGrantInitializesAndChecksForUpdates() {
        // 1111 is the request code the page used; the same code is passed back in every result
        // below.
        assertEquals(1111, lastRequest().requestCode);
        assertArrayEquals(new String[]{STORAGE}, lastRequest().requestedPermissions);
        page.onRequestPermissionsResult(1111, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(updateCheckedWithin2s());
    }

    /**
     * Polls up to 200 times with a 10 ms sleep, about two seconds in all, idling the main looper
     * each round so work posted there runs. An interrupt ends the wait early, and the result is
     * whatever noUpdate holds at that point.
     */
    private boolean updateCheckedWithin2s() {
        for (int i = 0; i < 200 && !page.noUpdate; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return page.noUpdate;
    }

    @Test
    public void anInterruptedRequestWithEmptyResultsGrantsNothing() {
        // An empty result array, as the platform passes when a request is interrupted, counts as
        // no grant, so no update check follows.
        page.onRequestPermissionsResult(1111, new String[0], new int[0]);
        assertFalse(updateCheckedWithin2s());
    }

    @Test
    public void aDenialWithoutRationaleOffersSettingsOrEndsTheApp() {
        page.onRequestPermissionsResult(1111, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestDialog();
        assertEquals("重新授权", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("拒绝授权", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button leads to a second dialog, whose message is checked below.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog end = latestDialog();
        assertEquals("应用必需权限被禁止，将结束应用。", shadowOf(end).getMessage().toString());
        int resets = TestApp.resets;
        // Confirming finishes the page and calls the app's reset exactly once.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(resets + 1, TestApp.resets);
    }

    @Test
    public void aDenialWithRationaleAsksAgain() {
        // With a rationale due, the denial dialog offers only the retry button.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        ShadowActivity.PermissionsRequest first = lastRequest();
        page.onRequestPermissionsResult(1111, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new request object, not the one from start-up, shows that the permission was asked for
        // again.
        assertTrue(first != lastRequest());
        assertArrayEquals(new String[]{STORAGE}, lastRequest().requestedPermissions);
    }
}
