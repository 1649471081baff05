/*
 * Source-only annotation listing seven Bluetooth link states as the int codes 0 to 6, from
 * STATE_NONE to STATE_CLOSED.
 */
package igs.android.protocol.other;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BluetoothStateDef {
    int STATE_NONE = 0;
    int STATE_READY = 1;
    int STATE_CONNECTING = 2;
    int STATE_FAILED = 3;
    int STATE_FOUND = 4;
    int STATE_BUSY = 5;
    int STATE_CLOSED = 6;
}
