/*
 * Single shared RepeatLoopThread that counts loop ticks and starts an UpdateTask on a new cached
 * thread pool every tenth tick, or on the tick after forceCheck. forceCheck sets the flag before
 * calling start, and onThreadExit resets the count.
 */
package igs.android.protocol.other;

import igs.android.protocol.constants.shared.TimeSpace;

import java.util.concurrent.Executors;

public class UpdateScheduler extends RepeatLoopThread {

    private static UpdateScheduler instance = null;
    private final int intervalMs = TimeSpace.MINUTE1;
    private final int checkEvery = 10;
    private int tickCount = 0;
    private boolean forceNext = false;

    // 私有构造函数，防止外部直接创建对象
    private UpdateScheduler() {
        tickCount = 0;
        setThreadName(getClass().getName());
        setTimeout(intervalMs);
    }

    // 公共方法来获取唯一的实例
    public static UpdateScheduler getInstance() {
        if (instance == null) {
            instance = new UpdateScheduler();
        }
        return instance;
    }

    @Override
    protected void loopBody() {
        tickCount++;
        // Ticks 10, 20 and 30 run a check; a pending forced check runs at once and clears the flag
        // without resetting tickCount.
        if (forceNext || tickCount % checkEvery == 0) {
            forceNext = false;
            UpdateTask task = new UpdateTask(BaseApplication.getInstance(), BaseApplication.getInstance().getActivity());
            task.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    @Override
    protected void onThreadExit() {
        tickCount = 0;
    }

    public synchronized void forceCheck() {
        forceNext = true;
        start();
    }
}
