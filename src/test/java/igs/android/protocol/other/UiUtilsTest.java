/*
 * Exercises the UI helpers on a plain Robolectric activity: bitmap scaling and sampled decoding,
 * height setting for list, grid and expandable list views, the soft keyboard, and two click
 * listeners. The item and items helpers make rows of known minimum height, so each expected height
 * can be worked out from row counts, dividers and spacing. Bitmap checks compare sizes as one
 * "WxH" string. The click test sleeps in real time to let the listeners' windows lapse.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Bitmaps, list heights, the soft keyboard and the click listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UiUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity.
     */
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();

    private View item(int height) {
        View view = new View(page);
        // An unconstrained view measures to its minimum height, which gives each row a known
        // height.
        view.setMinimumHeight(height);
        return view;
    }

    /** count items of 30 px. */
    private BaseAdapter items(final int count) {
        return new BaseAdapter() {
            @Override public int getCount() { return count; }
            @Override public Object getItem(int position) { return position; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return item(30); }
        };
    }

    @Test
    public void bitmapsOnlyShrinkAndKeepTheirAspect() throws Exception {
        // 1000x2000 into 300x500: the scale is the smaller of 0.3 and 0.25, so the result is
        // 250x500.
        assertSize(250, 500, BitmapUtil.scaleBitmap(Bitmap.createBitmap(1000, 2000, Bitmap.Config.RGB_565), 300, 500));
        // 2000x1000 into 300x500: the smaller of 0.15 and 0.5 gives 300x150.
        assertSize(300, 150, BitmapUtil.scaleBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.RGB_565), 300, 500, true));
        // Already within bounds, so the size is kept; the bitmap is not enlarged.
        assertSize(100, 50, BitmapUtil.scaleBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.RGB_565), 300, 500));
        // A zero bound leaves the bitmap at its original size.
        assertSize(800, 600, BitmapUtil.scaleBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.RGB_565), 0, 500));
        assertNull(BitmapUtil.scaleBitmap(null, 300, 500));

        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 400x200 fitted into 100x100 takes the smaller of 0.25 and 0.5, giving 100x50.
        Bitmap sampled = BitmapUtil.decodeSampledFile(file.getPath(), 100, 100);
        assertSize(100, 50, sampled);
        // decoded at half size, the largest reduction that still covers 100x100, then released
        Bitmap decoded = shadowOf(sampled).getCreatedFromBitmap();
        assertSize(200, 100, decoded);
        assertTrue(decoded.isRecycled());
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing one string reports width and height together when the check fails.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void listHeightsCoverEveryRow() {
        ListView list = new ListView(page);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setAdapter(items(3));
        list.setDividerHeight(2);
        ListHeightUtil.setListViewHeight(list);
        // Three 30 px rows plus the two 2 px dividers between them: 94.
        assertEquals(3 * 30 + 2 * 2, list.getLayoutParams().height);

        GridView grid = new GridView(page);
        grid.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        grid.setNumColumns(3);
        grid.setVerticalSpacing(5);
        grid.setAdapter(items(7));
        // Measured at an exact 300 px width first, so the grid has a width for its three columns
        // before its height is set.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        ListHeightUtil.setGridViewHeight(grid);
        // Seven items in three columns make three rows, each counting 30 px plus the 5 px spacing,
        // 105 in all.
        assertEquals(3 * (30 + 5), grid.getLayoutParams().height);

        ExpandableListView expandable = new ExpandableListView(page);
        expandable.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        expandable.setDividerHeight(1);
        expandable.setAdapter(new BaseExpandableListAdapter() {
            @Override public int getGroupCount() { return 2; }
            @Override public int getChildrenCount(int group) { return 2; }
            @Override public Object getGroup(int group) { return group; }
            @Override public Object getChild(int group, int child) { return child; }
            @Override public long getGroupId(int group) { return group; }
            @Override public long getChildId(int group, int child) { return child; }
            @Override public boolean hasStableIds() { return true; }
            @Override public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) { return item(20); }
            @Override public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) { return item(10); }
            @Override public boolean isChildSelectable(int group, int child) { return true; }
        });
        ListHeightUtil.setExpandableListViewHeight(expandable);
        // Both groups collapsed: two 20 px groups and one 1 px divider between them, 41.
        assertEquals(2 * 20 + 1, expandable.getLayoutParams().height);
        ListHeightUtil.setExpandableListViewHeight(expandable, 0);
        // Passing 0 adds group 0's two 10 px children, each with a 1 px divider: 41 + 22 = 63.
        assertEquals(2 * 20 + 1 + 2 * (10 + 1), expandable.getLayoutParams().height);
    }

    @Test
    public void theSoftKeyboardIsShownAndHiddenForTheFocusedView() {
        InputMethodManager manager = (InputMethodManager) page.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Showing works with no focused view in the window.
        InputMethodUtil.showSoftInput(page);
        assertTrue(shadowOf(manager).isSoftInputVisible());
        InputMethodUtil.hideSoftInput(page);
        // With nothing focused, hiding leaves the keyboard up.
        assertTrue(shadowOf(manager).isSoftInputVisible());

        EditText field = new EditText(page);
        page.setContentView(field);
        field.requestFocus();
        // the host window does not track focus itself
        shadowOf(page).setCurrentFocus(field);
        InputMethodUtil.hideSoftInput(page);
        // Once a focused view exists, hiding closes the keyboard.
        assertFalse(shadowOf(manager).isSoftInputVisible());
        InputMethodUtil.fixInputMethodLeak(page);
        // A null activity is accepted without throwing.
        InputMethodUtil.fixInputMethodLeak(null);
    }

    @Test
    public void clickListenersThrottleAndPairClicks() throws Exception {
        final int[] counts = new int[2];
        View view = new View(page);
        // onClick must forward to handleClick, which decides whether onSingleClick runs.
        view.setOnClickListener(new ThrottledClickListener() {
            @Override public void onClick(View v) { handleClick(v); }
            @Override public void onSingleClick(View v) { counts[0]++; }
        });
        view.performClick();
        // The second click comes within the window and is dropped.
        view.performClick();
        assertEquals(1, counts[0]);
        // A real 520 ms pause outlasts the window, so the next click counts.
        Thread.sleep(520);
        view.performClick();
        assertEquals(2, counts[0]);

        view.setOnClickListener(new DoubleClickListener() {
            @Override public void onClick(View v) { handleClick(v); }
            @Override public void onDoubleClick(View v) { counts[1]++; }
        });
        view.performClick();
        // Two quick clicks make one double click.
        view.performClick();
        assertEquals(1, counts[1]);
        view.performClick();
        Thread.sleep(520);
        // The pause leaves click three unpaired, so click four starts a new pair.
        view.performClick();
        assertEquals(1, counts[1]);
        // Click five pairs with click four, giving the second double click.
        view.performClick();
        assertEquals(2, counts[1]);
    }
}
