package igs.android.protocol.other;

import android.os.Bundle;

/**
 * BaseActivity 在各生命周期阶段回调的页面方法。
 */
public interface ActivityCallbacks {
    /**
     * 获得当前页面的布局ID
     */
    int getLayoutId();

    /**
     * 读取保存的页面状态
     */
    void readState(Bundle savedInstanceState);

    /**
     * 保存页面状态
     */
    void writeState(Bundle outState);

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
     * 页面恢复时开始的工作
     */
    void resumeWork();

    /**
     * 页面暂停时停止的工作
     */
    void pauseWork();

    /**
     * 数据绘制
     */
    void refreshView();

    /**
     * 资源释放
     */
    void releaseResources();
}
