/*
 * Static helpers over the default Bluetooth adapter: turning it on with an optional bounded wait,
 * turning it off, reporting whether it is on, and calling setPin on a device through reflection.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.Date;

public class BluetoothUtils {

	/**
	 * Calls setPin through reflection. Returns false when the lookup or the call fails.
	 */
	public static boolean setDevicePin(Class<?> cls, BluetoothDevice device,
			String pinCode) {
		try {
			// getDeclaredMethod finds only methods declared directly on cls, not inherited ones.
			Method clsMethod = cls.getDeclaredMethod("setPin",
					new Class[] { byte[].class });

			clsMethod.invoke(device, new Object[] { pinCode.getBytes() });

		} catch (Exception e) {
			return false;
		}

		return true;

	}

	/**
	 * Returns 1 when the adapter is already on, becomes on, or enabling was requested with wait
	 * false; 2 when there is no adapter; 3 when enable is refused or the adapter is still off
	 * after 4800 ms; 4 on any exception.
	 */
	public static synchronized int enableBluetooth(boolean wait) {

		int retCode = 1;

		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

			if (btAdapter == null) {
				retCode = 2;
			} else {
				if (!btAdapter.isEnabled()) {
					boolean ret = btAdapter.enable();

					if (ret) {
						long now = (new Date()).getTime();
						if (!wait) {
							return 1;
						}

						// Busy-polls without sleeping until the adapter reports enabled or the
						// time limit passes.
						while (!btAdapter.isEnabled()) {
							Date d = new Date();
							if (d.getTime() - now >= 4800) {
								retCode = 3;

								break;
							}

						}
					} else {
						retCode = 3;
					}
				}
			}

		} catch (Exception ex) {
			retCode = 4;
		}

		return retCode;
	}

	/**
	 * Turn off bluetooth.
	 */
	public static synchronized void disableBluetooth() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isEnabled()) {
			btAdapter.disable();
		}
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

}
