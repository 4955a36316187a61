/*
 * Activity-side front end for the shared BtPrinter worker thread. It reads the saved printer
 * address from shared preferences and asks the worker to connect to it (code 7), forwards print
 * jobs (code 6), and requests a disconnect (code 9) on release. reconnectSavedPrinter registers an
 * ACL-disconnect receiver, and release unregisters it and shuts the worker down, so the two calls
 * pair over the activity's life. When no printer is connected, printText shows a dialog whose
 * confirm button opens the printer manager screen.
 */
package com.velvefen.customer.btprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.velvefen.customer.util.PrinterMessages;

public class BtPrintManager {

	private PrinterConnection printer;
	private Activity activity;
	private BluetoothActionBroadcastReceiver disconnectReceiver = null;

	public BtPrintManager(Activity activity) {
		this.activity = activity;
		this.printer = new PrinterConnection();
	}

	public void reconnectSavedPrinter() {

		String address = getSavedAddress(this.activity);

		// Registered at most once per manager; release unregisters it and resets the field, so a
		// later call registers again.
		if (this.disconnectReceiver == null) {
			// 注册蓝牙断开监听
			this.disconnectReceiver = new BluetoothActionBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			activity.registerReceiver(disconnectReceiver, filter);
		}

		if (address != null) {
			Message msg = Message.obtain();
			// 按地址连接
			msg.what = 7;
			msg.obj = address;
			// getInstance creates and starts the worker thread on first use, so this also brings
			// the worker up again after a release.
			if (BtPrinter.getInstance() != null) {
				BtPrinter.getInstance().sendMessage(msg);
			}
		}
	}

	public void release() {
		// The explicit disconnect is sent only while connected; shutdown below then queues the
		// worker's quit request behind it.
		if (BtPrinter.isConnected()) {
			BtPrinter btPrinter = BtPrinter.getInstance();
			if (btPrinter != null) {
				Message m = Message.obtain();
				// 断开连接
				m.what = 9;
				btPrinter.sendMessage(m);
			}
		}

		if (this.disconnectReceiver != null) {
			activity.unregisterReceiver(disconnectReceiver);
			this.disconnectReceiver = null;
		}

		BtPrinter.shutdown();
	}

	/**
	 * content is tag markup converted by PrinterConnection.printHtml; no travels in arg1 and comes
	 * back in the 200/300 result messages.
	 */
	public void printText(final String content, int no) {
		if (BtPrinter.isConnected()) {
			Bundle bundle = new Bundle();
			bundle.putString("data", content);
			Message m = Message.obtain();
			// 打印内容
			m.what = 6;
			m.arg1 = no;
			m.setData(bundle);
			BtPrinter.getInstance().sendMessage(m);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity,
					AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("提示");
			builder.setMessage(PrinterMessages.notConnectedMsg);

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							openPrinterManager();
						}
					});

			builder.setNegativeButton("取消", null);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					arg0.dismiss();
				}
			});

			builder.show();
		}
	}

	private String getSavedAddress(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"lingdiansettingfile", Context.MODE_PRIVATE);
		String address = preferences.getString("lingdianbtprinteraddress",
				"default").trim();
		// A missing key yields the sentinel, which becomes null; a stored value is trimmed first,
		// so surrounding spaces never reach the connect request.
		if (address.equals("default")) {
			address = null;
		}
		return address;
	}

	public void openPrinterManager() {
		Intent launcher = new Intent(this.activity,
				LingDianBTPrinterManagerActivity.class);
		activity.startActivity(launcher);
	}
}
