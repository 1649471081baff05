/*
 * Picks a first-level directory named level1DirName and creates it when it is missing. It tries
 * the StorageLocator internal dir, then its external dir, then the Android external storage root.
 * Each returned path ends with a separator. If none works, the fallback is /data/data/appKey/,
 * which is neither checked nor created.
 */
package igs.android.protocol.other;

import android.os.Environment;

import java.io.File;

/**
 * 文件存放路径的帮助类。
 * 依次尝试以下路径下的一级目录：
 * 1、内部存储目录<br/>
 * 2、外部存储目录<br/>
 * 3、默认外部存储根目录<br/>
 * 均不可用时使用 /data/data/包名 目录。
 */
public class StoragePathHelper {
    /**
     * 查找存储一级路径，可选即有效。
     *
     * @param level1DirName 一级目录名称
     * @param appKey        包名或标识
     * @return 返回有效的存放目录Path
     */
    public static String resolveStorageDir(String level1DirName, String appKey) {
        String selectedPath;
        //1、尝试使用内部存储的子文件夹
        String internalPath = StorageLocator.getInstance().getInternalDir().getPath();
        File path = new File(internalPath + File.separator + level1DirName + File.separator);
        // This test is true only when the directory is absent and mkdirs fails, so an existing or
        // newly created directory is accepted.
        if (!path.exists() && (path.exists() || !path.mkdirs())) {
            //2、尝试使用外部存储的子文件夹
            String externalPath = StorageLocator.getInstance().getExternalDir().getPath();
            path = new File(externalPath + File.separator + level1DirName + File.separator);
            if (!path.exists() && (path.exists() || !path.mkdirs())) {
                //3、尝试使用Android默认外部存储的子文件夹
                String outerStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                path = new File(outerStorageDir + File.separator + level1DirName + File.separator);
                //4、直接使用应用程序包名文件夹
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    || !(path.exists() || (!path.exists() && path.mkdirs()))) {
                    // Reached when external storage is not mounted, or when the directory under it
                    // neither exists nor can be created.
                    selectedPath = File.separator + "data" + File.separator + "data" + File.separator + appKey + File.separator;
                } else {
                    selectedPath = outerStorageDir + File.separator + level1DirName + File.separator;
                }
            } else {
                selectedPath = externalPath + File.separator + level1DirName + File.separator;
            }
        } else {
            selectedPath = internalPath + File.separator + level1DirName + File.separator;
        }
        return selectedPath;
    }
}
