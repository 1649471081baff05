/*
 * Downloads a URL to a local file, optionally with a horizontal progress dialog that can offer a
 * cancel button. downloadFile does the work: it checks the HTTP status and content length,
 * prepares the target path and copies the stream in 4 KB chunks. Along the way it publishes
 * (total, current) progress pairs, which updateProgress feeds into the dialog. Its return value is
 * the outcome: null means success and any string is an error message. onPostExecute closes the
 * dialog and routes that outcome to the listener's onSuccess or onError.
 */
package igs.android.protocol.other;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import igs.android.protocol.tool.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步下载文件
 */

public class DownloadTask extends CustomAsyncTask<Void, Integer, String>{

    /**
     * A soft reference lets the context be reclaimed; if it is gone, onPreExecute skips the
     * dialog.
     */
    private SoftReference<Context> contextRef;
    private String mURL, filePath;
    private ProgressDialog progressDialog = null;

    /**
     * 构造函数
     * @param context   带显示进度条的上下文环境
     * @param url       下载地址
     * @param filePath  文件的保存路径
     * @param showDialog 是否显示进度条
     * @param cancel    是否可取消
     * */
    public DownloadTask(Context context, String url, String filePath, boolean cancel, boolean showDialog){
        this.contextRef = new SoftReference<>(context);
        this.mURL = url;
        this.filePath = filePath;
        // These two fields are declared further down with initializers of false; Java runs field
        // initializers before the constructor body, so the values set here are kept.
        cancelable = cancel;
        this.showDialog = showDialog;
    }

    /**
     * 构造函数
     * @param context   带显示进度条的上下文环境
     * @param url       下载地址
     * @param filePath  文件的保存路径
     * @param cancel    是否可取消
     * */
    public DownloadTask(Context context, String url, String filePath, boolean cancel){
        this(context, url, filePath, cancel, true);
    }

    public interface DownloadListener{
        /**
         * 下载成功
         * */
        void onSuccess();

        /**
         * 下载失败
         * @param errorMsg 失败原因
         * */
        void onError(String errorMsg);

        /**
         * 下载被取消
         * */
        void onCancel();
    }

    private DownloadListener listener = null;
    public void setListener(DownloadListener listener){
        this.listener = listener;
    }

    /**
     * 构造函数
     * @param url       下载地址
     * @param filePath  文件的保存路径
     * */
    public DownloadTask(String url, String filePath){
        // With no context there can be no dialog, and so no cancel button either.
        this(null, url, filePath, false, false);
    }
    private boolean cancelable = false, showDialog = false;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        if(showDialog && context != null){
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("正在下载");
            progressDialog.setMessage("请稍候...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back and outside touches are blocked, so when cancelable is true the button is the
            // only way to cancel from the dialog.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if(cancelable){
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel(true) marks the task cancelled; the copy loop in downloadFile
                        // checks isCancelled before each read and stops.
                        DownloadTask.this.cancel(true);
                    }
                });
            }
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return downloadFile(params);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(showDialog){
            if(progressDialog != null){
                progressDialog.cancel();
                progressDialog = null;
            }
        }
        // A user cancel is logged through printException, the same channel used for errors.
        LogTool.printException("下载文件被用户取消。");
        if(listener != null){
            listener.onCancel();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(showDialog){
            if(progressDialog != null){
                progressDialog.cancel();
                progressDialog = null;
            }
        }
        if(listener != null){
            if(result == null){
                listener.onSuccess();
            }else{
                listener.onError(result);
            }
        }else{
            LogTool.printException("无结束事件监听");
        }
    }

    /**
     * 更新进度条
     * @param progress  进度条数据，progress[0]为总大小，progress[1]为当前大小
     * */
    protected void updateProgress(Integer... progress){
        super.onProgressUpdate(progress);
        if(showDialog){
            if(progressDialog != null){
                // progress[0] is the byte total shown in whole kilobytes by integer division, e.g.
                // 10000 / 1024 = 9 KB; the dialog maximum is that byte total and its position is
                // the bytes written so far.
                progressDialog.setMessage("请稍候...\n（文件大小共计：" + progress[0]/1024 + "KB）");
                progressDialog.setMax(progress[0]);
                progressDialog.setProgress(progress[1]);
            }
        }
    }

    protected String downloadFile(Void... params){
        HttpURLConnection httpConn = null;
        InputStream is = null;
        String errorMsg = null;
        try{
            httpConn = (HttpURLConnection) new URL(mURL).openConnection();
            httpConn.addRequestProperty("Connection","Keep-Alive");
            httpConn.connect();
            is = httpConn.getInputStream();
            // The stream is obtained before the status check; a status other than 200 or a null
            // stream gives the input-stream error message and no file is written.
            if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK && is != null) {
                int maxSize = httpConn.getContentLength();
                // getContentLength returns -1 when the length is unknown. A positive total is
                // required because it becomes the dialog maximum; without one the listener gets an
                // error.
                if(maxSize <= 0){
                    throw new IOException("无法获知文件大小");
                }
                // Publishing 0 of maxSize first gives the dialog its maximum before any data
                // arrives.
                publishProgress(maxSize, 0);
                //创建本地文件夹
                File fileTarget = new File(filePath);
                // An existing file is deleted and then recreated empty; otherwise the parent
                // directory is created if it is missing.
                if(fileTarget.exists()){
                    LogTool.println("下载的文件存在，删除结果：" + fileTarget.delete());
                }else{
                    // The parent is everything before the last separator, so filePath must contain
                    // one, e.g. /a/b/x.apk gives /a/b.
                    String dirPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
                    File dirTarget = new File(dirPath);
                    if(!dirTarget.exists()){
                        LogTool.println("下载的文件目录不存在，创建结果：" + dirTarget.mkdirs());
                    }
                }
                LogTool.println("创建下载的文件结果：" + fileTarget.createNewFile());
                // The file is closed on every path, a failed read or write included.
                try(FileOutputStream fileOut = new FileOutputStream(fileTarget)){
                    byte[] bufArray = new byte[1024 * 4];//4k缓存
                    int nowSize = 0, length;
                    // isCancelled is tested before each read, so a cancel stops the copy at the
                    // next chunk boundary; errorMsg stays null in that case.
                    while(!isCancelled() && (length = is.read(bufArray)) != -1){
                        fileOut.write(bufArray, 0, length);
                        nowSize += length;
                        // Progress is published after every chunk, e.g. a 10000-byte body read in
                        // full buffers reports 4096, 8192, then 10000.
                        publishProgress(maxSize, nowSize);
                    }
                    fileOut.flush();
                }
            }else{
                errorMsg = "下载文件的输入流为空！请检查网络连接！";
                LogTool.printException(errorMsg);
            }
        }catch(IOException e){
            // Only messages containing "connect failed" get the network-connection text. Every
            // other IOException, one without a message included, is reported as unknown.
            if(!String.valueOf(e.getMessage()).contains("connect failed")){
                errorMsg = "下载文件发生未知异常！" + mURL;
            }else{
                errorMsg = "下载文件失败！请检查网络连接！" + mURL;
            }
            LogTool.printException(errorMsg, e);
        }finally{
            // The stream is closed when one was obtained; the connection is always disconnected.
            if(is != null){
                try{
                    is.close();
                }catch(IOException e){
                    LogTool.printException(errorMsg, e);
                }
            }
            if(httpConn != null){
                httpConn.disconnect();
            }
        }
        return errorMsg;
    }

}
