/*
 * Drives two page fragments through a Robolectric host activity and records the order of their
 * page callbacks in each page's calls list. Every framework lifecycle method of the pages forwards
 * to the matching handle method, so the handle methods decide when bindView, onPageCreate,
 * onPageStart, onPageShow, onPageHide and onPageDestroy run. The add helper gives a page an empty
 * arguments bundle and commits it at once. The recreateView helper detaches and reattaches the
 * page, which tears its view down and builds it again on the same instance. The counter field
 * travels through saveState and restoreState under the key "counter", so its value after a rebuild
 * shows whether the page state survived.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page callbacks of LazyLoadFragment and DeferredFragment, and the page state kept in the arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FragmentsTest {

    /** An app's lazily built page, wired as the handle methods' comments say. */
    public static class LazyPage extends LazyLoadFragment {
        /**
         * Callback names in arrival order; the tests compare whole runs of it, so an extra or
         * reordered callback fails them.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Page state that saveState writes and restoreState reads back under the key "counter".
         */
        int counter = 0;

        @Override public void onAttach(Context context) { attachContext(context); }
        @Override public void onCreate(Bundle b) { createState(b); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return createView(i, c, b); }
        @Override public void onActivityCreated(Bundle b) { handleActivityCreated(b); }
        @Override public void onStart() { startUi(); }
        @Override public void onResume() { resumeUi(); }
        @Override public void onPause() { pauseUi(); }
        @Override public void onStop() { stopUi(); }
        @Override public void onDestroyView() { destroyViewUi(); }
        @Override public void onDestroy() { destroyUi(); }
        @Override public void onDetach() { detachUi(); }
        /**
         * The visibility hint is what shows and hides the page; the tests call it directly instead
         * of going through a pager.
         */
        @Override public void setUserVisibleHint(boolean visible) { changeVisibility(visible); }
        @Override public void onSaveInstanceState(Bundle b) { saveInstanceState(b); }
        @Override public void onViewStateRestored(Bundle b) { restoreInstanceState(b); }
        /**
         * A platform layout, so the test needs no layout resources of its own.
         */
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void initViews() { calls.add("initViews"); }
        @Override public void bindView(View view) { calls.add("bindView"); }
        @Override public void onCreate() { }
        /**
         * Logged so a test can check that restoring came right after onPageDestroy.
         */
        @Override public void restoreState(Bundle b) { counter = b.getInt("counter"); calls.add("restoreState"); }
        @Override public void saveState(Bundle b) { b.putInt("counter", counter); }
        @Override public void onPageCreate() { calls.add("onPageCreate"); }
        @Override public void onPageStart() { calls.add("onPageStart"); }
        @Override public void onPageShow() { calls.add("onPageShow"); }
        @Override public void onPageHide() { calls.add("onPageHide"); }
        /**
         * Zeroing here means a counter that still holds its old value after a rebuild must have
         * come back through restoreState, not by surviving in the field.
         */
        @Override public void onPageDestroy() { counter = 0; calls.add("onPageDestroy"); }
    }

    /** An app's page that is built as soon as its view is. */
    public static class DeferredPage extends DeferredFragment {
        final List<String> calls = new ArrayList<>();
        int counter = 0;

        @Override public void onAttach(Context context) { attachContext(context); }
        @Override public void onCreate(Bundle b) { createState(b); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return createView(i, c, b); }
        @Override public void onActivityCreated(Bundle b) { handleActivityCreated(b); }
        @Override public void onStart() { startUi(); }
        @Override public void onResume() { resumeUi(); }
        @Override public void onPause() { pauseUi(); }
        @Override public void onStop() { stopUi(); }
        @Override public void onDestroyView() { destroyViewUi(); }
        @Override public void onDestroy() { destroyUi(); }
        @Override public void onDetach() { detachUi(); }
        @Override public void setUserVisibleHint(boolean visible) { changeVisibility(visible); }
        @Override public void onSaveInstanceState(Bundle b) { saveInstanceState(b); }
        @Override public void onViewStateRestored(Bundle b) { restoreInstanceState(b); }
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void initViews() { }
        @Override public void bindView(View view) { calls.add("bindView"); }
        @Override public void onCreate() { }
        @Override public void restoreState(Bundle b) { counter = b.getInt("counter"); calls.add("restoreState"); }
        @Override public void saveState(Bundle b) { b.putInt("counter", counter); }
        @Override public void onPageCreate() { calls.add("onPageCreate"); }
        @Override public void onPageStart() { calls.add("onPageStart"); }
        @Override public void onPageShow() { calls.add("onPageShow"); }
        @Override public void onPageHide() { calls.add("onPageHide"); }
        /**
         * Unlike LazyPage, this leaves counter alone, so the deferred test zeroes it by hand
         * before the rebuild.
         */
        @Override public void onPageDestroy() { calls.add("onPageDestroy"); }
    }

    /**
     * The arguments bundle is set before the commit because the page state is kept in it.
     * commitNow runs the transaction synchronously, so the callbacks have happened before the next
     * assertion.
     */
    private static void add(FragmentActivity host, android.support.v4.app.Fragment page) {
        page.setArguments(new Bundle());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    /**
     * Detach destroys the view and attach builds it again on the same fragment instance. The
     * state-loss variant is needed because the third test has already saved the activity state,
     * after which a plain commitNow throws IllegalStateException.
     */
    private static void recreateView(FragmentActivity host, android.support.v4.app.Fragment page) {
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNowAllowingStateLoss();
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNowAllowingStateLoss();
    }

    @Test
    public void aLazyPageIsBuiltOnFirstShowAndReportsHideAndShow() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LazyPage page = new LazyPage();
        // Hidden before it is added, so adding runs only initViews and the page is not built yet.
        page.setUserVisibleHint(false);
        add(host, page);
        assertEquals(Arrays.asList("initViews"), page.calls);

        // The first show builds the page with bindView, onPageCreate and onPageStart, then shows
        // it. The later hide and show only report onPageHide and onPageShow and do not build
        // again.
        page.setUserVisibleHint(true);
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        assertEquals(Arrays.asList("initViews", "bindView", "onPageCreate", "onPageStart", "onPageShow", "onPageHide", "onPageShow"), page.calls);
    }

    @Test
    public void aLazyPageKeepsItsStateWhenItsViewIsDestroyed() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LazyPage page = new LazyPage();
        add(host, page);
        // Set after the page is built, so the rebuild must carry the value through onPageDestroy,
        // which zeroes the field.
        page.counter = 7;
        recreateView(host, page);
        assertEquals(7, page.counter);
        // restoreState must directly follow onPageDestroy, which shows that the 7 came back from
        // the saved state.
        assertEquals("restoreState", page.calls.get(page.calls.indexOf("onPageDestroy") + 1));
    }

    @Test
    public void aDeferredPageIsBuiltAtOnceAndItsSavedStateComesBack() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        DeferredPage page = new DeferredPage();
        add(controller.get(), page);
        // No hide hint was given, so the page is built and shown as soon as its view exists; only
        // the first four calls are compared.
        assertEquals(Arrays.asList("bindView", "onPageCreate", "onPageStart", "onPageShow"), page.calls.subList(0, 4));
        page.setUserVisibleHint(false);
        assertEquals("onPageHide", page.calls.get(page.calls.size() - 1));

        page.counter = 5;
        // Saving the activity state runs the page's onSaveInstanceState, which stores counter = 5
        // through saveState.
        controller.saveInstanceState(new Bundle());
        // Cleared so that a 5 after the rebuild can only come from the saved state.
        page.counter = 0;
        recreateView(controller.get(), page);
        assertEquals(5, page.counter);
    }
}
