/*
 * Formats a single byte as a two-digit hex string, either in lowercase or in uppercase.
 */
package igs.android.protocol.other;

import java.util.Locale;

public class HexUtil {
    /**
     * 字节转变为十六进制字符串，其中含有字节A～F转变为小写a～f的情况。
     */
    public static String toHex(byte byte_Para) {
        // Masking with 0xFF maps negative bytes to 0 to 255, so -1 gives "ff" and not "ffffffff".
        String hexString = Integer.toHexString(byte_Para & 0xFF);
        // Single digits get a leading zero, so 5 gives "05".
        if (hexString.length() < 2)
            hexString = "0" + hexString;
        return hexString;
    }

    /**
     * 字节转变为大写的十六进制字符串。
     */
    public static String toHexUpper(byte byte_Para) {
        String hexString = Integer.toHexString(byte_Para & 0xFF);
        //转换为大写。
        hexString = hexString.toUpperCase(Locale.getDefault());
        if (hexString.length() < 2)
            hexString = "0" + hexString;
        return hexString;
    }

    /**
     * 自动大写转换。
     */
    public static String toHexUpperFromInt(int int_Para) {
        // The cast keeps only the low 8 bits, so 0x1AB gives "AB" and -1 gives "FF".
        return toHexUpper((byte) int_Para);
    }
}
