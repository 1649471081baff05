/*
 * Runs pairing operations on a BluetoothDevice by reflection. Each helper looks up a method by
 * name on the given class, invokes it on the device and unboxes the Boolean result; only setPin
 * takes an argument, a byte array. Except in setPin, lookup and invocation failures reach the
 * caller as exceptions.
 */
package igs.android.protocol.other;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BluetoothBondUtil {

    /**
     * 与设备配对
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception{
        // getMethod finds only public methods, inherited ones included, and invoke requires
        // btDevice to be an instance of the class that declares the found method.
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    /**
     * 与设备解除配对
     */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }

    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        boolean result = false;
        try {
            // Unlike the other helpers, getDeclaredMethod also sees non-public methods, but only
            // those declared directly on btClass.
            Method setPinMethod = btClass.getDeclaredMethod("setPin", new Class[]{byte[].class});
            // getBytes() uses the platform default charset. On any exception the stack trace is
            // printed and false is returned.
            result = (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
        return (Boolean)cancelPairingUserInputMethod.invoke(btDevice);
    }

    public static boolean cancelBondProcess(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
        return (Boolean)cancelBondProcessMethod.invoke(btDevice);
    }
}
