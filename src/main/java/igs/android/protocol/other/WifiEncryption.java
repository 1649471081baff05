/*
 * Wi-Fi security types, each pairing an int code from 0 to 8 with a display label from
 * WifiPasswordName. The lookups by label and by code scan every constant and fall back to DEFAULT,
 * code 0, when nothing matches. The lookup by enum name throws instead.
 */
package igs.android.protocol.other;

import igs.android.protocol.bluetooth.constants.shared.WifiPasswordName;

public enum WifiEncryption {
    DEFAULT(0, WifiPasswordName.DEFAULT),//缺省
    OPEN(1, WifiPasswordName.OPEN), /*开放*/
    WEP(2, WifiPasswordName.WEP), /*WEP*/
    WPA2_AES(3, WifiPasswordName.WPA2_AES), /*WPA2 AES*/
    WPA2_TKIP(4, WifiPasswordName.WPA2_TKIP), /*WPA2 TKIP*/
    WPA_AES(5, WifiPasswordName.WPA_AES), /*WPA AES*/
    WPA_TKIP(6, WifiPasswordName.WPA_TKIP), /*WPA TKIP*/
    WPA_WPA2_AES(7, WifiPasswordName.WPA_WPA2_AES), /*WPA/WPA2 AES*/
    WPA_WPA2_TKIP(8, WifiPasswordName.WPA_WPA2_TKIP); /*WPA/WPA2 TKIP*/
    private int value = 0;
    private String label;
    public static WifiEncryption[] getAll() {
        // Returns a fresh copy on each call, so callers cannot change the shared constant array.
        return values().clone();
    }
    public static WifiEncryption fromEnumName(String enumName) {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, such as
        // "WPA2 AES" (the label, not the name WPA2_AES).
        return Enum.valueOf(WifiEncryption.class, enumName);
    }
    private WifiEncryption(int value,String label) {
        this.value = value;
        this.label=label;
    }
    public static WifiEncryption fromLabel(String label){
        WifiEncryption[] encryptions=getAll();
        for (WifiEncryption encryption: encryptions
                ) {
            // The match is exact and case-sensitive; a null label never matches, so it returns
            // DEFAULT.
            if (encryption.label.equals(label))
                return encryption;
        }
        return WifiEncryption.DEFAULT;
    }
    /**
     * Returns a label's code, for example 3 for "WPA2 AES" and 0 for an unknown label.
     */
    public static int codeOf(String label){
        WifiEncryption[] encryptions=getAll();
        for (WifiEncryption encryption: encryptions
        ) {
            if (encryption.label.equals(label))
                return encryption.value;
        }
        return WifiEncryption.DEFAULT.value;
    }
    /**
     * Codes outside 0 to 8 return DEFAULT.
     */
    public static WifiEncryption fromCode(int code){
        WifiEncryption[] encryptions=getAll();
        for (WifiEncryption encryption: encryptions
        ) {
            if (encryption.value==code)
                return encryption;
        }
        return WifiEncryption.DEFAULT;
    }
    public int getValue(){
        return this.value;
    }
    public String getLabel(){
        return this.label;
    }
}
