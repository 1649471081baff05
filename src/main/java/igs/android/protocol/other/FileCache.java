/*
 * Static file helpers rooted at one cache directory, which init (application dir plus "Cache") or
 * setCacheDir must set before any other call. Paths are built by plain string concatenation of the
 * root, a subdirectory and a file name, so directory arguments must end with a separator. Text is
 * written and read as UTF-8, while saveBytes writes each byte as decimal text. Error logs sit
 * apart from the cache, in ErrorLog under the application directory, in a file named Error plus
 * LogTool.getLogName(); saveErrorLog writes them and readErrorLog reads them back.
 */
package igs.android.protocol.other;

import android.support.annotation.NonNull;

import igs.android.protocol.tool.LogTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * 保存与读取缓存
 * 设置跟定的目录，可以是字节、文本；
 * 已定义含后缀的文件名，如：xxx.png
 */

public class FileCache{


    /**
     * 缓存主目录
     * */
    private static String cacheDir = null;

    public static void init(){
        setCacheDir(BaseApplication.getInstance().getAppDir() + "Cache" + File.separator);
    }

    public static void setCacheDir(String cacheDir){
        FileCache.cacheDir = cacheDir;
    }

    private static final String errorLogDir = "ErrorLog" + File.separator;
    private static final String errorLogPrefix = "Error";
    private static final String charsetName = "UTF-8";//缓存重新编码采用的编码

    /**
     * 保存缓存
     * @param saveDir 保存的目录，子目录后面要加"\"
     * @param saveFileName 保存的文件名
     * @param content   字节内容
     * @return 是否保存成功
     * */
    public static boolean saveBytes(String saveDir, String saveFileName, byte[] content){
        boolean isSaveSuccess = true;

        PrintStream writeCF = null;
        try{
            File cacheDirFile = new File(cacheDir + saveDir);
            if(!cacheDirFile.exists()){
                cacheDirFile.mkdirs();
            }
            File cacheFile = new File(cacheDir + saveDir + saveFileName);
            if(!cacheFile.exists()){
                cacheFile.createNewFile();
            }
            // The stream always appends, so repeated calls for the same file add more values
            // instead of replacing them.
            writeCF = new PrintStream(new FileOutputStream(cacheFile, true), true, charsetName);
            //保存文件
            for(int i=0;i<content.length;i++){
                // Each byte is written as its unsigned value followed by a comma, with 256 added
                // to negative bytes, e.g. bytes {-1, 7} become "255,7,"; these digits are encoded
                // by getBytes, not through charsetName.
                if(content[i]<0){
                    writeCF.write((content[i] + 256 + ",").getBytes());
                }else{
                    writeCF.write((content[i] + ",").getBytes());
                }
            }
            writeCF.flush();
        }catch(Exception e){
            // Any failure, a null content array included, is logged and reported as false.
            isSaveSuccess = false;
            LogTool.printException("保存缓存发生异常！", e);
        }finally{
            if(writeCF != null){
                writeCF.close();
            }
        }
        return isSaveSuccess;
    }

    /**
     * 新增或替换文本
     * @param saveFileName 保存的文件名（后缀名不是由该函数设置的，需自行设置）
     * @param content   文本字符串
     * @param isTextAdd 是否在尾部追加
     * @return 是否保存成功
     * */
    public static boolean saveTextToRoot(String saveFileName, String content, boolean isTextAdd){
        return saveText("", saveFileName, content, isTextAdd);
    }

    /**
     * 新增或替换文本
     * @param saveDir 保存的目录，子目录后面要加"\"
     * @param saveFileName 保存的文件名（后缀名不是由该函数设置的，需自行设置）
     * @param content   文本字符串
     * @param isTextAdd 是否在尾部追加
     * @return 是否保存成功
     * */
    public static boolean saveText(String saveDir, String saveFileName, String content, boolean isTextAdd){
        boolean isSaveSuccess = true;

        PrintStream writeCF = null;
        try{
            // A null directory means the cache root itself, which is how saveTextToRoot calls this
            // method.
            if(saveDir == null){
                saveDir = "";
            }
            File cacheDirFile = new File(cacheDir + saveDir);
            if(!cacheDirFile.exists()){
                cacheDirFile.mkdirs();
            }
            File cacheFile = new File(cacheDir + saveDir + saveFileName);
            // Append mode creates the file only when it is missing; replace mode deletes and
            // recreates it, and the stream below opens with the same append flag.
            if(isTextAdd){
                //在尾部追加，文件不存在则创建
                if(!cacheFile.exists()){
                    cacheFile.createNewFile();
                }
            }else{
                //删除之前的文件，创建新文件
                if(cacheFile.exists()){
                    cacheFile.delete();
                }
                cacheFile.createNewFile();
            }
            // println adds a line separator after the content, so every save ends with a newline.
            writeCF = new PrintStream(new FileOutputStream(cacheFile, isTextAdd), true, charsetName);
            //保存文件
            writeCF.println(content);
            writeCF.flush();
        }catch(Exception e){
            isSaveSuccess = false;
            LogTool.printException("保存缓存发生异常！", e);
        }finally{
            if(writeCF != null){
                writeCF.close();
            }
        }
        return isSaveSuccess;
    }

    /**
     * 读取文本
     * @param readFileName 需要读取的文件地址
     * @return 文件中的文本
     * */
    public static String readRootText(String readFileName){
        return readText("", readFileName);
    }

    /**
     * 读取文本
     * @param readDir 读取文件的目录，子目录后加"\"
     * @param readFileName 需要读取的文件地址
     * @return 文件中的文本
     * */
    @NonNull
    public static String readText(String readDir, String readFileName){
        StringBuilder result = new StringBuilder();
        try {
            if(readDir == null){
                readDir = "";
            }
            // A missing file is not an error and yields an empty string.
            File readFile = new File(cacheDir + readDir + readFileName);
            if(readFile.exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(readFile), charsetName));
                String temp;
                // readLine strips line terminators and each line gets "\n" back, so a file holding
                // "a\r\nb" returns "a\nb\n".
                while ((temp = reader.readLine()) != null) {
                    result.append(temp).append("\n");
                }
                reader.close();
            }
        } catch (Exception e) {
            // On a read failure any text gathered so far is discarded and an empty string is
            // returned.
            result = new StringBuilder();
            LogTool.printException("读取缓存发生异常！", e);
        }
        return result.toString();
    }

    /**
     * 返回缓存大小
     * */
    public static double getCacheSize(){
        return FileUtil.computeSizeMb(new File(cacheDir));
    }

    /**
     * 清除全部的缓存
     * @return 是否删除所有的文件
     * */
    public static boolean clearCache(){
        return FileUtil.deleteRecursively(cacheDir);
    }

    /**
     * 清除指定的缓存
     * @return 是否删除所有的文件
     * */
    public static boolean clearCacheFile(String fileName){
        // fileName is appended to the cache root as it stands, so it can be a relative path under
        // that root.
        return FileUtil.deleteRecursively(cacheDir + fileName);
    }

    /**
     * 保存错误日志
     * */
    public static boolean saveErrorLog(String str, Exception e){
        boolean isSaveSuccess = true;

        PrintStream saver = null;
        try{
            // readErrorLog builds the name with the same expression, so both methods reach one
            // file as long as LogTool.getLogName returns the same value.
            String fileName = errorLogPrefix + LogTool.getLogName();
            File fileDir = new File(BaseApplication.getInstance().getAppDir() + errorLogDir);
            File file = new File(BaseApplication.getInstance().getAppDir() + errorLogDir + fileName);
            if(!fileDir.exists()){
                fileDir.mkdirs();
            }
            if(!file.exists()) {
                file.createNewFile();
            }
            saver = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
            // The message line is written as UTF-8 bytes, and the exception's stack trace follows
            // it in the same appended file.
            saver.write((str + "\n").getBytes("UTF-8"));
            e.printStackTrace(saver);
            saver.flush();
        }catch (Exception err){
            isSaveSuccess = false;
            LogTool.printException("保存错误日志发生异常！", err);
        }finally{
            if(saver != null){
                saver.close();
            }
        }
        return isSaveSuccess;
    }

    /**
     * 读取当天的错误日志
     * */
    public static String readErrorLog(){
        StringBuilder result = new StringBuilder();
        try {
            String fileName = errorLogPrefix + LogTool.getLogName();
            File file = new File(BaseApplication.getInstance().getAppDir() + errorLogDir + fileName);
            if(file.exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String temp;
                while ((temp = reader.readLine()) != null) {
                    // Lines come back joined with "\n", as in readText.
                    result.append(temp).append("\n");
                }
                reader.close();
            }
        } catch (Exception e) {
            result = new StringBuilder();
            LogTool.printException("读取错误日志发生异常！", e);
        }
        return result.toString();
    }
}
