package igs.android.protocol.other;

import android.os.Bundle;

/**
 * PermissionActivity、BaseActivity2 与 BaseListActivity 在各生命周期阶段回调的页面方法；
 * restoreState 读取 saveState 写入的 Bundle。
 */
public interface ActivityLifecycle {
    /**
     * 获得当前页面的布局ID
     */
    int getLayoutId();

    /**
     * 读取保存的页面状态
     */
    void restoreState(Bundle savedInstanceState);

    /**
     * 保存页面状态
     */
    void saveState(Bundle outState);

    /**
     * 界面实例化
     */
    void initViews();

    /**
     * 数据实例化
     */
    void initData();

    /**
     * 界面与回调接口的关联
     */
    void initListeners();

    /**
     * 页面恢复时开始的任务
     */
    void startTasks();

    /**
     * 页面暂停时停止的任务
     */
    void stopTasks();

    /**
     * 数据刷新
     */
    void refreshData();

    /**
     * 资源释放
     */
    void releaseResources();
}
