/*
 * Byte order helpers that compare an order with Java's buffer default and report the platform's
 * native order.
 */
package igs.android.protocol.other;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 字节序工具类。<br>
 */
public class ByteOrderUtil {
    /**
     * 判断某一字节顺序是否位java默认顺序
     */
    public static boolean isJavaDefaultOrder(ByteOrder order) {
        return order.equals(getDefaultOrder());
    }

    /**
     * 获取字节序
     */
    public static ByteOrder getDefaultOrder() {
        // A freshly allocated ByteBuffer always starts big-endian, so this returns BIG_ENDIAN.
        return ByteBuffer.allocate(0).order();
    }

    /**
     * 获取该操作系统的本机字节序
     */
    public static ByteOrder getNativeOrder() {
        return ByteOrder.nativeOrder();
    }
}
