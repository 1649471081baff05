/*
 * Finds the saved Wi-Fi configuration whose SSID and network id both match, and maps its allowed
 * key-management bits to a WifiEncryption value. findSecurityType takes the SSID and id from the
 * caller, while getCurrentSecurityType reads them from the current connection and applies the same
 * mapping. No saved list, no match, or a match with none of the checked bits gives DEFAULT.
 */
package igs.android.protocol.other;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * WIFI安全工具
 */
public class WifiSecurityUtil {
    /**
     * Quotes are removed only from the saved SSID here, so ssidName must be passed unquoted, e.g.
     * Home for a saved "\"Home\"".
     */
    public static WifiEncryption findSecurityType(WifiManager wifiManager,
                                                  String ssidName, int networkId) {
        WifiEncryption securityType = WifiEncryption.DEFAULT;
        // A null configured list returns DEFAULT without searching.
        List<WifiConfiguration> listConfig = wifiManager.getConfiguredNetworks();
        if (listConfig != null) {
            for (WifiConfiguration tmpWifiConfiguration : listConfig) {
                // 过滤出相同Ssid和相同networkId
                if (ssidName.equals(tmpWifiConfiguration.SSID.replace("\"", ""))
                        && networkId == tmpWifiConfiguration.networkId) {
                    // Bits are tested in this order, so a configuration allowing both WPA_PSK and
                    // WPA_EAP reports WPA_WPA2_AES; EAP or 802.1X alone maps to DEFAULT.
                    if (tmpWifiConfiguration.allowedKeyManagement
                            .get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                        // WPA/WPA2
                        securityType = WifiEncryption.WPA_WPA2_AES;
                    } else if (tmpWifiConfiguration.allowedKeyManagement
                            .get(WifiConfiguration.KeyMgmt.WPA_EAP)
                            || tmpWifiConfiguration.allowedKeyManagement
                            .get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                        // WPA EAP / IEEE 802.1X
                        securityType = WifiEncryption.DEFAULT;
                    } else if (tmpWifiConfiguration.allowedKeyManagement
                            .get(WifiConfiguration.KeyMgmt.NONE)) {
                        // With key management NONE, a first WEP key marks the network WEP;
                        // otherwise it is OPEN.
                        if (tmpWifiConfiguration.wepKeys[0] != null)
                            securityType = WifiEncryption.WEP;
                        else
                            securityType = WifiEncryption.OPEN;
                    }

                    // The first configuration matching both SSID and id decides, and later ones
                    // are not examined.
                    break;
                }
            }
        }
        return securityType;
    }

    public static WifiEncryption getCurrentSecurityType(Context context) {
        WifiEncryption securityType = WifiEncryption.DEFAULT;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Quotes are removed from the connection's SSID so it compares with the saved SSID
        // stripped the same way.
        String ssidName = wifiInfo.getSSID().replace("\"", "");
        List<WifiConfiguration> listConfig = wifiManager.getConfiguredNetworks();
        if (listConfig == null) {
            return securityType;
        }
        // Same mapping as findSecurityType, keyed by the connection's network id.
        for (WifiConfiguration tmpWifiConfiguration : listConfig) {
            // 过滤出相同Ssid和相同networkId
            if (ssidName.equals(tmpWifiConfiguration.SSID.replace("\"", ""))
                    && wifiInfo.getNetworkId() == tmpWifiConfiguration.networkId) {
                if (tmpWifiConfiguration.allowedKeyManagement
                        .get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                    // WPA/WPA2
                    securityType = WifiEncryption.WPA_WPA2_AES;
                } else if (tmpWifiConfiguration.allowedKeyManagement
                        .get(WifiConfiguration.KeyMgmt.WPA_EAP)
                        || tmpWifiConfiguration.allowedKeyManagement
                        .get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                    // WPA EAP / IEEE 802.1X
                    securityType = WifiEncryption.DEFAULT;
                } else if (tmpWifiConfiguration.allowedKeyManagement
                        .get(WifiConfiguration.KeyMgmt.NONE)) {
                    if (tmpWifiConfiguration.wepKeys[0] != null)
                        securityType = WifiEncryption.WEP;
                    else
                        securityType = WifiEncryption.OPEN;
                }

                break;
            }
        }
        return securityType;
    }

}
