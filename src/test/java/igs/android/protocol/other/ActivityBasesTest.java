/*
 * Drives three thin pages, each forwarding every lifecycle callback to its base class's template,
 * through a full Robolectric lifecycle in runThrough. Each page logs every hook it runs into its
 * own calls list. runThrough checks the hook order at creation, resume and pause. It also checks
 * that a SystemDialogReceiver is registered only while the page is resumed, and that state written
 * before recreate is read back into the new instance. Finally, it checks that the application's
 * front page follows the live instance. A separate test covers sendToBack and the auto-exit it
 * schedules, sharing the static TestApp.count with BaseApplicationTest.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The lifecycle templates of BaseActivity, BaseActivity2 and BaseListActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ActivityBasesTest {

    /** An app's page on BaseActivity, wired as the handle methods' comments say. */
    public static class Page extends BaseActivity {
        /**
         * Hooks append their names here in call order, and runThrough compares whole sequences.
         * writeState logs nothing, so it is checked only through state.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Stays "fresh" unless readState runs. After recreate it must hold "kept", the value
         * writeState put into the saved Bundle, which proves both the save and the restore hooks
         * are wired.
         */
        String state = "fresh";

        /**
         * Each callback hands off to the base template method for that step. The hooks below are
         * what those templates call, in the order runThrough asserts.
         */
        @Override protected void onCreate(Bundle b) { setupActivity(b); }
        @Override protected void onStart() { handleStart(); }
        @Override protected void onResume() { handleResume(); }
        @Override protected void onPause() { handlePause(); }
        @Override protected void onStop() { handleStop(); }
        @Override protected void onDestroy() { handleDestroy(); }
        /**
         * Both state callbacks must be forwarded, or the new instance keeps "fresh" and the state
         * assertion in runThrough fails.
         */
        @Override protected void onSaveInstanceState(Bundle b) { saveState(b); }
        @Override protected void onRestoreInstanceState(Bundle b) { restoreState(b); }
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void readState(Bundle b) { state = b.getString("state"); calls.add("readState"); }
        @Override public void writeState(Bundle b) { b.putString("state", "kept"); }
        @Override public void initViews() { calls.add("initViews"); }
        @Override public void initData() { calls.add("initData"); }
        @Override public void initListeners() { calls.add("initListeners"); }
        @Override public void resumeWork() { calls.add("resumeWork"); }
        @Override public void pauseWork() { calls.add("pauseWork"); }
        @Override public void refreshView() { calls.add("refreshView"); }
        @Override public void releaseResources() { calls.add("releaseResources"); }
    }

    /** An app's page on BaseActivity2, holding a Fragment. */
    public static class FragmentPage extends BaseActivity2 {
        final List<String> calls = new ArrayList<>();
        String state = "fresh";

        @Override protected void onCreate(Bundle b) { createActivity(b); }
        @Override protected void onStart() { startUi(); }
        @Override protected void onResume() { resumeUi(); }
        @Override protected void onPause() { pauseUi(); }
        @Override protected void onStop() { stopUi(); }
        @Override protected void onDestroy() { destroyUi(); }
        @Override protected void onSaveInstanceState(Bundle b) { saveInstanceState(b); }
        @Override protected void onRestoreInstanceState(Bundle b) { restoreInstanceState(b); }
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void restoreState(Bundle b) { state = b.getString("state"); calls.add("restoreState"); }
        @Override public void saveState(Bundle b) { b.putString("state", "kept"); }
        @Override public void initViews() {
            calls.add("initViews");
            // On recreate the fragment manager restores the saved fragment, so adding
            // unconditionally could leave a second fragment tagged "part". commitNow adds it at
            // once, so a lookup right after finds it.
            if (getSupportFragmentManager().findFragmentByTag("part") == null) {
                getSupportFragmentManager().beginTransaction().add(new Fragment(), "part").commitNow();
            }
        }
        @Override public void initData() { calls.add("initData"); }
        @Override public void initListeners() { calls.add("initListeners"); }
        @Override public void startTasks() { calls.add("startTasks"); }
        @Override public void stopTasks() { calls.add("stopTasks"); }
        @Override public void refreshData() { calls.add("refreshData"); }
        @Override public void releaseResources() { calls.add("releaseResources"); }
    }

    /** An app's page on BaseListActivity. */
    public static class ListPage extends BaseListActivity {
        final List<String> calls = new ArrayList<>();
        String state = "fresh";

        @Override protected void onCreate(Bundle b) { createActivity(b); }
        @Override protected void onStart() { startUi(); }
        @Override protected void onResume() { resumeUi(); }
        @Override protected void onPause() { pauseUi(); }
        @Override protected void onStop() { stopUi(); }
        @Override protected void onDestroy() { destroyUi(); }
        @Override protected void onSaveInstanceState(Bundle b) { saveInstanceState(b); }
        @Override protected void onRestoreInstanceState(Bundle b) { restoreInstanceState(b); }
        /**
         * list_content is the framework layout holding the list view, which the final getListView
         * check depends on.
         */
        @Override public int getLayoutId() { return android.R.layout.list_content; }
        @Override public void restoreState(Bundle b) { state = b.getString("state"); calls.add("restoreState"); }
        @Override public void saveState(Bundle b) { b.putString("state", "kept"); }
        @Override public void initViews() { calls.add("initViews"); }
        @Override public void initData() { calls.add("initData"); }
        @Override public void initListeners() { calls.add("initListeners"); }
        @Override public void startTasks() { calls.add("startTasks"); }
        @Override public void stopTasks() { calls.add("stopTasks"); }
        @Override public void refreshData() { calls.add("refreshData"); }
        @Override public void releaseResources() { calls.add("releaseResources"); }
    }

    /**
     * Counts every registered SystemDialogReceiver in the application. runThrough expects 1 while
     * its page is resumed and 0 after pause, so a page that registers twice or never unregisters
     * fails.
     */
    private static int dialogReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof SystemDialogReceiver) {
                count++;
            }
        }
        return count;
    }

    /** Runs one page through its whole life and checks what each step calls. */
    private <T extends Activity> void runThrough(Class<T> type, List<String> resume, List<String> pause, Consumer<T> check) {
        // setup runs create, start, post-create, resume and visible, so calls holds the whole
        // start-up sequence before the first assert.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        T page = controller.get();
        List<String> calls = calls(page);
        // The first three entries come from creation. Everything after index 3 must equal the
        // resume list exactly, e.g. ["resumeWork", "refreshView"] for Page.
        assertEquals(Arrays.asList("initViews", "initData", "initListeners"), calls.subList(0, 3));
        assertEquals(resume, calls.subList(3, calls.size()));
        assertSame(page, BaseApplication.getInstance().getActivity());
        assertEquals(1, dialogReceivers());

        // Clearing first makes the pause assertion cover only what pause itself triggers.
        calls.clear();
        controller.pause();
        assertEquals(pause, calls);
        assertEquals(0, dialogReceivers());

        // recreate saves state, stops and destroys the old instance, then builds a new one through
        // create, restore and resume.
        ActivityController<T> recreated = controller.recreate();
        T again = recreated.get();
        assertNotSame(page, again);
        assertEquals("kept", state(again));
        // The old page's list was cleared before pause, so releaseResources can only have come
        // from the destroy inside recreate.
        assertTrue(calls(page).contains("releaseResources"));
        // check runs on the new instance, so a fragment or list view must exist again after
        // recreation.
        check.accept(again);
        // After a full teardown the application must no longer report this instance as its front
        // page.
        recreated.pause().stop().destroy();
        assertTrue(BaseApplication.getInstance().getActivity() != again);
    }

    /**
     * Picks the list by runtime type. Anything not a Page or FragmentPage is cast to ListPage, so
     * another page type needs its own branch here and in state.
     */
    private static List<String> calls(Activity page) {
        return page instanceof Page ? ((Page) page).calls
                : page instanceof FragmentPage ? ((FragmentPage) page).calls : ((ListPage) page).calls;
    }

    private static String state(Activity page) {
        return page instanceof Page ? ((Page) page).state
                : page instanceof FragmentPage ? ((FragmentPage) page).state : ((ListPage) page).state;
    }

    @Test
    public void baseActivityRunsItsTemplate() {
        // Page pauses through pauseWork while the other two bases use stopTasks, so each test
        // passes its own expected lists. Page needs no extra check after recreate.
        runThrough(Page.class, Arrays.asList("resumeWork", "refreshView"), Arrays.asList("pauseWork"), page -> { });
    }

    @Test
    public void baseActivity2RunsItsTemplateWithAFragment() {
        runThrough(FragmentPage.class, Arrays.asList("startTasks", "refreshData"), Arrays.asList("stopTasks"),
                page -> assertNotNull(page.getSupportFragmentManager().findFragmentByTag("part")));
    }

    @Test
    public void sendToBackSchedulesTheAutoExitOnlyWhenTheTaskMovesBack() {
        // count is static and shared with other tests. With 1000, BaseApplicationTest shows the
        // exit fires 1000 ms after scheduling. Resetting it to 0 at the end keeps later tests
        // unaffected.
        TestApp.count = 1000;
        FragmentPage page = Robolectric.buildActivity(FragmentPage.class).setup().get();
        // With the page not the task root, sendToBack(false) returns false and schedules nothing,
        // while sendToBack(true) returns true and schedules the exit.
        shadowOf(page).setIsTaskRoot(false);
        assertFalse(page.sendToBack(false));
        assertFalse(BaseApplication.getInstance().isAutoExitScheduled());
        assertTrue(page.sendToBack(true));
        assertTrue(BaseApplication.getInstance().isAutoExitScheduled());
        // Cancelling leaves no pending exit to finish pages in later tests.
        BaseApplication.getInstance().cancelAutoExit();
        TestApp.count = 0;
    }

    @Test
    public void baseListActivityRunsItsTemplate() {
        runThrough(ListPage.class, Arrays.asList("startTasks", "refreshData"), Arrays.asList("stopTasks"),
                page -> assertNotNull(page.getListView()));
    }
}
