/*
 * Hashes text with MD5 into an uppercase hexadecimal string, either all 32 digits or the middle
 * 16. A null input yields an empty string.
 */
package igs.android.protocol.other;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String txt) {
        String temp = "";
        try {
            if (txt == null) {
                return temp;
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII text the digest depends
            // on that charset.
            md5.update(txt.getBytes());
            temp = toHex(md5).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return temp;
    }

    public static String md5Half(String txt) {
        String temp = md5(txt);
        if (temp.length() == 32) {
            // Keeps digits 8 through 23, the middle 16 of the 32.
            temp = temp.substring(8, 24);
        }
        return temp;
    }

    private static String toHex(MessageDigest md5) {
        StringBuilder hex = new StringBuilder();
        for (byte bty : md5.digest()) {
            // Each byte gives two digits, high nibble first, and masking with 0x0f drops sign
            // extension, so byte -1 gives "ff".
            int i = (bty >> 4) & 0x0f;
            hex.append(Integer.toHexString(i));
            i = (bty & 0x0f);
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

}
