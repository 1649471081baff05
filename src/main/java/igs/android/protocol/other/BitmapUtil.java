package igs.android.protocol.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import igs.android.protocol.tool.LogTool;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {


    /**
     * decodeSampledFile
     * 依据路径获取按比例减少的图片
     * @param fileName 文件路径
     * @param reqWidth 所需宽
     * @param reqHeight 所需高
     * @return Bitmap 位图
     */
    public static Bitmap decodeSampledFile(String fileName, int reqWidth, int reqHeight) {
        // RGB_565 uses 2 bytes per pixel and has no alpha. The bounds are read first, so the file
        // is decoded at the largest power-of-two reduction that still covers the requested size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // decodeFile yields null for a missing or undecodable file, and then null is returned.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
        Bitmap scaled = scaleBitmap(bitmap, reqWidth, reqHeight);
        // The decoded original is released once a scaled copy replaces it.
        if (bitmap != null && scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        return scaleBitmap(bitmap, reqWidth, reqHeight,false);
    }
    /**
     * scaleBitmap
     * 按比例缩小图片
     * @param bitmap 原始位图
     * @param reqWidth 所需宽（0=不缩）
     * @param reqHeight 所需高（0=不缩）
     * @param flg 缩放时是否过滤
     * @return Bitmap 位图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight,boolean flg) {
        Bitmap newBitmap = null;
        if(bitmap!=null){
            int newW = bitmap.getWidth();
            int newH = bitmap.getHeight();
            // Shrinks only, keeping aspect ratio. Only the longer side is checked: height for
            // portrait or square, width for landscape. For example, 1000x2000 with a limit of
            // 300x500 becomes 250x500.
            if(reqWidth>0&&reqHeight>0){
                if(newH>=newW){
                    if(newH>reqHeight){
                        newW = (int)(newW*reqHeight*1.0f/newH);
                        newH = reqHeight;
                    }
                } else {
                    if(newW>reqWidth){
                        newH = (int)(newH*reqWidth*1.0f/newW);
                        newW = reqWidth;
                    }
                }
            }
            // A new bitmap is created even when the size is unchanged. A null input returns null.
            newBitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, flg);
        }
        return newBitmap;
    }

    /**
     * 读取原始资源中的图片
     * @param res 资源访问context上下文
     * @param resId 资源文件ID
     * @return 位图
     */
    public static Bitmap decodeRawResource(Context res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The resource stream is closed once decoded.
        try (InputStream in = res.getResources().openRawResource(resId)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            LogTool.printException("关闭原始资源流发生异常！", e);
            return null;
        }
    }

}
