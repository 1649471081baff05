/*
 * Source-only annotation for String parameters that hold a Wi-Fi security label. Its constants are
 * the labels that WifiEncryption pairs with the codes 0 to 8, and WifiEncryption matches them
 * exactly.
 */
package igs.android.protocol.bluetooth.constants.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER})
public @interface WifiPasswordName {
    String DEFAULT = "缺省";
    String OPEN = "OPEN";
    String WEP = "WEP";
    String WPA2_AES = "WPA2 AES";
    String WPA2_TKIP = "WPA2 TKIP";
    String WPA_AES = "WPA AES";
    String WPA_TKIP = "WPA TKIP";
    String WPA_WPA2_AES = "WPA/WPA2 AES";
    String WPA_WPA2_TKIP = "WPA/WPA2 TKIP";
    
}
