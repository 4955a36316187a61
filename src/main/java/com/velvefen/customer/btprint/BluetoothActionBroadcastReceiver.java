/*
 * Listens for Bluetooth ACL disconnect broadcasts. While BtPrinter reports a connection, it sends
 * code 9 to the BtPrinter instance, which is the same code the printer screen's disconnect button
 * sends. Disconnects of other devices are ignored.
 */
package com.velvefen.customer.btprint;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

public class BluetoothActionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            if (BtPrinter.isConnected()) {
                String deviceAddress = null;
                @SuppressLint("MissingPermission")
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    deviceAddress = device.getAddress();
                }
                BtPrinter conn = BtPrinter.getInstance();
                if (conn != null) {
                    // A broadcast without a device counts as a match. Otherwise the addresses are
                    // compared ignoring case.
                    if (deviceAddress == null
                            || deviceAddress.equalsIgnoreCase(conn.getAddress())) {
                        Message message = Message.obtain();
                        message.what = 9;
                        conn.sendMessage(message);
                    }
                }
            }
        }
    }
}
