/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the response body as one string,
 * or downloads a URL into a local file. get delegates to getWithParams. getWithParams, postForm
 * and postJson each open a connection, set the same timeouts and headers, connect and write an
 * optional body. Each then throws an exception on any status other than 200, reads the body in
 * CHARSET and disconnects in finally. downloadFile reports its outcome as an int code instead of
 * throwing. Calls share no state beyond the CHARSET constant.
 */
package igs.android.protocol.other;

import igs.android.protocol.constants.shared.TimeSpace;
import igs.android.protocol.tool.LogTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtil {
    /**
     * 设置请求的URL地址时编码格式
     */
    private static final String CHARSET = "UTF-8";

    /**
     * 连接URL，透传所有参数，使用get方式调用接口
     */
    public static String get(String urlPath) throws Exception{
        // A null param makes getWithParams use urlPath unchanged, with no query string appended.
        return getWithParams(urlPath, null);
    }

    /**
     * 连接URL，使用get方式待参数调用接口
     */
    public static String getWithParams(String urlPath, String param) throws Exception{
        HttpURLConnection http = null;
        StringBuilder result = new StringBuilder();
        try {
            URL url = null;
            if(param==null) {
                url = new URL(urlPath);
            } else {
                urlPath = String.format("%s?%s", urlPath, param);
                url = new URL(urlPath);
            }
            //创建HttpURLConnection对象
            http = (HttpURLConnection) url.openConnection();
            //设置连接超时时间和读取超时时间为5秒钟
            http.setConnectTimeout(TimeSpace.SECOND5);
            http.setReadTimeout(TimeSpace.SECOND5);
            //设置通用的请求属性
            http.setDoOutput(false);
            http.setUseCaches(false);
            http.setRequestMethod("GET");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            http.setRequestProperty("Charset", CHARSET);
            //开始连接
            http.connect();
            //判断请求是否成功
            if (HttpURLConnection.HTTP_OK != http.getResponseCode()) {
                // Any status other than 200, for example 201 or 404, ends the call with a generic
                // Exception carrying the code, and the body is not read.
                throw new Exception("服务器响应异常！代码："+http.getResponseCode());
            }
            //获取返回信息
            BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream(), CHARSET));
            String line = null;
            // readLine drops line terminators, so a multi-line body comes back joined with no
            // separators, and an empty body gives an empty string.
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            br.close();
            return result.toString();
        } catch (Exception e) {
            // The exception reaches the caller unchanged, and the finally block still disconnects
            // the connection first.
            throw e;
        } finally {
            // http stays null if building the URL or openConnection fails, so there is nothing to
            // disconnect then.
            if (http != null) {
                http.disconnect();
            }
        }
    }


    /**
     * postForm方式提交
     */
    public static String postForm(String urlPath, Map<String, String> param) throws Exception {
        // Setup matches getWithParams except that output is enabled and the method is POST, so a
        // body can be written after connect.
        HttpURLConnection http = null;
        StringBuilder result = new StringBuilder();
        try {
            //创建URL对象
            URL url = new URL(urlPath);
            //创建HttpURLConnection对象
            http = (HttpURLConnection) url.openConnection();
            //设置连接超时时间和读取超时时间为5秒钟
            http.setConnectTimeout(TimeSpace.SECOND5);
            http.setReadTimeout(TimeSpace.SECOND5);
            //设置通用的请求属性
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            http.setRequestProperty("Charset", CHARSET);
            //开始连接
            http.connect();
            //如果参数不为空
            if (param != null) {
                //写入请求参数
                String sbParam = "";
                StringBuilder sb = new StringBuilder();
                Iterator<String> paramNames = param.keySet().iterator();
                while (paramNames.hasNext()) {
                    String paramName = paramNames.next();
                    // Names and values are URL-encoded in CHARSET, in the map's iteration order. For
                    // example, {a=1, b=x&y} builds "&a=1&b=x%26y", and the leading '&' is cut below.
                    // A null value is sent as "null".
                    sb.append(String.format("&%s=%s", URLEncoder.encode(paramName, CHARSET),
                            URLEncoder.encode(String.valueOf(param.get(paramName)), CHARSET)));
                }
                sbParam = sb.toString();
                // An empty map yields an empty string, which is still written as a zero-length
                // body; otherwise the leading '&' added by the loop is removed.
                if(sbParam.length()>0){
                    sbParam = sbParam.substring(1);
                }
                //发送请求参数
                OutputStream out = http.getOutputStream();
                out.write(sbParam.getBytes(CHARSET));
                out.flush();
                out.close();
            }
            //判断请求是否成功
            if (HttpURLConnection.HTTP_OK != http.getResponseCode()) {
                throw new Exception("服务器响应异常！代码："+http.getResponseCode());
            }
            //获取返回信息
            BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream(), CHARSET));
            String line = null;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            br.close();
            return result.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }


    /**
     * PostJson方式提交
     */
    public static String postJson(String urlPath, JSONObject json) throws Exception {
        // Same flow as postForm, but the body is the JSONObject's toString() text encoded in
        // CHARSET and sent with an application/json Content-Type.
        HttpURLConnection http = null;
        StringBuilder result = new StringBuilder();
        try {
            //创建URL对象
            URL url = new URL(urlPath);
            //创建HttpURLConnection对象
            http = (HttpURLConnection) url.openConnection();
            //设置连接超时时间和读取超时时间为5秒钟
            http.setConnectTimeout(TimeSpace.SECOND5);
            http.setReadTimeout(TimeSpace.SECOND5);
            //设置通用的请求属性
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            http.setRequestProperty("Charset", CHARSET);
            //开始连接
            http.connect();
            //如果参数不为空
            if (json != null) {
                //写入json参数
                String jdata = json.toString();
                //发送请求参数
                OutputStream out = http.getOutputStream();
                out.write(jdata.getBytes(CHARSET));
                out.flush();
                out.close();
            }
            //判断请求是否成功
            if (HttpURLConnection.HTTP_OK != http.getResponseCode()) {
                throw new Exception("服务器响应异常！代码："+http.getResponseCode());
            }
            //获取返回信息
            BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream(), CHARSET));
            String line = null;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            br.close();
            return result.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }


    /**
     * 下载文件
     * @param wholeURLPath 下载地址
     * @param fullPath 待保存文件全路径
     * @return 1-文件没找到或文件不存在  5-下载成功  6-其它IO等异常
     */
    public static int downloadFile(final String wholeURLPath, final String fullPath) {
        // result starts at 1 and changes only on success (5) or in the catch blocks, matching the
        // codes in the Javadoc.
        int result = 1;
        try {
            LogTool.println(HttpUtil.class+"====正在下载文件"+fullPath+"，地址："+wholeURLPath, true);
            // A null or empty path becomes a FileNotFoundException, so it ends in the code-1
            // branch below.
            if(null==fullPath||"".equals(fullPath)) {throw new FileNotFoundException("文件保存地址为空！FullPath0::"+fullPath);}
            //考虑到文件不存在，先创建存放该地址的文件夹
            String folderPath = fullPath.substring(0, fullPath.lastIndexOf(File.separator)).trim();
            // folderPath, built just above, is the text before the last File.separator; a path
            // with no separator makes substring throw, and the generic catch maps that to 6.
            File folder = new File(folderPath);
            if(!folder.exists()){
                boolean b = folder.mkdirs();
                if(b){
                    LogTool.println(HttpUtil.class+"====文件夹("+folderPath+")创建成功！");
                } else {
                    // A failed mkdirs is only logged, and the method goes on; createNewFile below
                    // then throws an IOException if the folder is missing, giving code 6.
                    LogTool.printException(HttpUtil.class+"====文件夹("+folderPath+")创建失败！", new Exception());
                }
            }
            //file 要保存的本地已存在文件，先删除，再重建
            File file = new File(fullPath);
            // The old file is deleted before any network access, so if the download then fails the
            // old content is gone and an empty or partial file remains.
            if(file.exists()) {file.delete();}
            file.createNewFile();
            //获取下载URL，处理中文
            String midFile = wholeURLPath.substring(wholeURLPath.lastIndexOf("/")+1);
            // Only the last segment is encoded, with a space as %20 as a URL path needs.
            String midFileNew = URLEncoder.encode(midFile, CHARSET).replace("+", "%20");
            URL url = new URL(wholeURLPath.substring(0, wholeURLPath.lastIndexOf("/")+1) + midFileNew);
            URLConnection ucon = url.openConnection();
            ucon.connect();
            //获取流长度和审核该长度有效性
            int length = ucon.getContentLength();
            // getContentLength returns -1 when the server sends no length, so such a response is
            // skipped with code 1, leaving the empty file created above.
            if(length<=0){
                LogTool.printException(HttpUtil.class
                        +"====无法获知服务器文件大小或文件不存在！无需下载！");
                result = 1;
            } else {
                // Both streams are closed on every path, a failed read or write included.
                try (InputStream is = ucon.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    if(is != null){
                        byte[] temp = new byte[4*1024];
                        int count = 0;
                        // Copies in 4 KB chunks until read returns -1; a read may fill less than
                        // the buffer, so only count bytes are written each time.
                        while ((count = is.read(temp)) != -1) {
                            fos.write(temp, 0, count);
                        }
                    }
                    fos.flush();
                }
                // 5 is set only after both streams closed without an exception.
                result = 5;
                LogTool.println(HttpUtil.class+"====从"+wholeURLPath+"下载文件"+fullPath+"成功！", true);
            }
        } catch (MalformedURLException e) {
            LogTool.printException(HttpUtil.class+"====URL\""+wholeURLPath+"\"访问异常。", e);
            result = 6;
        } catch (FileNotFoundException e) {
            // FileNotFoundException, including the one thrown for an empty path, maps to 1, while
            // MalformedURLException and other IOExceptions map to 6; both specific catches must
            // stay above the IOException catch because both classes extend it.
            LogTool.printException(HttpUtil.class+"====未找到指定文件\""+fullPath+"\"或URL\""+wholeURLPath+"\"文件不存在异常！", e);
            result = 1;
        } catch (IOException e) {
            LogTool.printException(HttpUtil.class+"====文件IO异常！", e);
            result = 6;
        } catch (Exception e) {
            LogTool.printException(HttpUtil.class+"====异常出错，原因未知！", e);
            result = 6;
        }
        return result;
    }

}
