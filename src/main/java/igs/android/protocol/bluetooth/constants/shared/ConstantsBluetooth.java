/*
 * Holds the Android system intent action string that is broadcast for Bluetooth pairing requests.
 */
package igs.android.protocol.bluetooth.constants.shared;

public interface ConstantsBluetooth {
    String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
}
