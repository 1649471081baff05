/*
 * Callbacks that receive the result bean of each Bluetooth operation: a connection attempt, a
 * device parameter configuration and a device state read. BluetoothThread reports each connection
 * outcome through a connect-return call that takes a ConnectStateBean. The nested Creator and
 * ClassLoaderCreator have the same shape as Android's Parcelable creators.
 */
package igs.android.protocol.bluetooth.interfaces.shared;

import android.os.Parcel;

import igs.android.protocol.bluetooth.bean.shared.ConfigStateBean;
import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceStateBean;

public interface ProtocolBluetoothCallbackInterface {
    void doWork_ConnectBluetoothReturn(ConnectStateBean connStateBean);

    void doWork_ConfigDeviceParamsReturn(ConfigStateBean configStateBean);

    void doWork_ReadDeviceStateReturn(DeviceStateBean deviceStateBean);

    interface Creator<T> {
        T createFromParcel(Parcel source);

        T[] newArray(int size);
    }
    interface ClassLoaderCreator<T> extends Creator<T> {
        T createFromParcel(Parcel source, ClassLoader loader);
    }
}
