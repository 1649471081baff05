/*
 * Computes the height an adapter-backed list or grid needs to show every item and writes it into
 * the view's layout params. Each method builds item views through its adapter and measures them
 * with measure(0, 0), which applies no size constraint. It sums the heights plus spacing or
 * dividers, and calls setLayoutParams only when the height changed. A null adapter leaves the view
 * untouched, and the view must already have layout params.
 */
package igs.android.protocol.other;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListHeightUtil {

    /**
     * 设置适用于GridView的动态高度
     */
    public static void setGridViewHeight(GridView gridView) {
        // 获取GridView对应的Adapter
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // The row count is count / columns rounded up. For example, 5 items in 2 columns give 3
        // rows, and 7 items in 3 columns give 3. Item i is measured as the height of row i.
        int columns = gridView.getNumColumns();
        for (int i = 0; i < (listAdapter.getCount() + columns - 1) / columns; i++) {
            View listItem = listAdapter.getView(i, null, gridView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            int itemHeight = listItem.getMeasuredHeight();
            Drawable itemBg = listItem.getBackground();
            // When an item's measured height equals its background's minimum height, only half is
            // counted; for example 80 becomes 40. All three methods apply this same rule.
            if (itemBg != null && listItem.getMeasuredHeight() == itemBg.getMinimumHeight()) {
                itemHeight /= 2;
            }
            totalHeight += itemHeight; // 统计所有子项的总高度
            // getVerticalSpacing exists from API 16 (JELLY_BEAN), so older versions add no
            // spacing. Spacing is added once per row, after each row including the last.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                totalHeight += gridView.getVerticalSpacing();
            }
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        int paramsHeighOld = params.height;
        params.height = totalHeight;
        // params.height最后得到整个GridView完整显示需要的高度
        if (params.height != paramsHeighOld) {
            gridView.setLayoutParams(params);
        }
    }

    /**
     * 设置适用于ListView的动态高度
     */
    public static void setListViewHeight(ListView listView) {
        // 获取listview对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            int itemHeight = listItem.getMeasuredHeight();
            Drawable itemBg = listItem.getBackground();
            if (itemBg != null && listItem.getMeasuredHeight() == itemBg.getMinimumHeight()) {
                itemHeight /= 2;
            }
            totalHeight += itemHeight; // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int paramsHeighOld = params.height;
        // n items get n - 1 dividers between them, and no items none.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // params.height最后得到整个ListView完整显示需要的高度
        if (params.height != paramsHeighOld) {
            listView.setLayoutParams(params);
        }
    }


    /**
     * 设置适用于ExpandableListView的动态高度
     */
    public static void setExpandableListViewHeight(ExpandableListView listView) {
        // -1 matches no group index, so every group is measured in its current expanded state.
        setExpandableListViewHeight(listView, -1);
    }

    /**
     * 设置适用于ExpandableListView的动态高度
     * @param group 即将切换展开状态的节点，-1表示不切换
     */
    public static void setExpandableListViewHeight(ExpandableListView listView, int group) {
        // The adapter must be a BaseExpandableListAdapter, otherwise this cast throws
        // ClassCastException.
        BaseExpandableListAdapter listAdapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getGroupCount(); i < len; i++) {
            boolean isexpand = listView.isGroupExpanded(i);
            View itemView = listAdapter.getGroupView(i, isexpand, null, listView);
            itemView.measure(0, 0);
            totalHeight += itemView.getMeasuredHeight();
            boolean expandedAfterSwitch = false;
            // The group passed in is measured as it will be after toggling; for example, if group
            // 2 is collapsed now, its children are counted.
            if(i==group){expandedAfterSwitch=!isexpand;} else {expandedAfterSwitch=isexpand;}
            if (expandedAfterSwitch) {
                for (int j = 0, lenJ = listAdapter.getChildrenCount(i); j < lenJ; j++) {
                    // isLastChild is true only for the final child, j == lenJ - 1.
                    View listItem = listAdapter.getChildView(i, j, (j == lenJ - 1), null, listView);
                    listItem.measure(0, 0); // 计算子项View 的宽高
                    int itemHeight = listItem.getMeasuredHeight();
                    Drawable itemBg = listItem.getBackground();
                    if (itemBg != null && listItem.getMeasuredHeight() == itemBg.getMinimumHeight()) {
                        itemHeight /= 2;
                    }
                    // Each visible child adds its height plus one divider, and the group dividers
                    // are added separately below as groupCount - 1. For example, 3 groups with 2
                    // expanded children and a 1 px divider add 2 + 2 = 4 px of dividers.
                    totalHeight += itemHeight + listView.getDividerHeight();
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int paramsHeighOld = params.height;
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getGroupCount() - 1));
        // params.height最后得到整个ListView完整显示需要的高度
        if (params.height != paramsHeighOld) {
            listView.setLayoutParams(params);
        }
    }


}
