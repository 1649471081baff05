/*
 * Eager singleton that resolves the app's internal and external files directories from
 * BaseApplication's instance on every call, so that instance must exist before either getter runs.
 */
package igs.android.protocol.other;

import java.io.File;

/**
 * 应用的内部与外部文件目录，取自 BaseApplication 的实例。
 */
public class StorageLocator {
    private static final StorageLocator instance = new StorageLocator();

    private StorageLocator() {
    }

    public static StorageLocator getInstance() {
        return instance;
    }

    /**
     * 应用的内部文件目录
     */
    public File getInternalDir() {
        return BaseApplication.getInstance().getFilesDir();
    }

    /**
     * 应用的外部文件目录
     */
    public File getExternalDir() {
        return BaseApplication.getInstance().getExternalFilesDir(null);
    }
}
