/*
 * Contract for a page. A page supplies its layout id, builds and binds its views, and follows both
 * host lifecycle events and page show, hide and destroy events. It saves and restores its state
 * through a Bundle.
 */
package igs.android.protocol.other;

import android.os.Bundle;
import android.view.View;

public interface PageLifecycle {
    /**
     * 获得当前页面的布局ID
     *
     * @return 布局ID
     */
    int getLayoutId();

    /**
     * 初始化所有控件
     */
    void initViews();

    void bindView(View view);

    void onCreate();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onPageCreate();

    void onPageStart();

    void onPageShow();

    void onPageHide();

    void onPageDestroy();

    /**
     * 读取可持久化数据
     */
    void restoreState(Bundle savedInstanceState);

    /**
     * 保存数据
     */
    void saveState(Bundle savedInstanceState);
}
