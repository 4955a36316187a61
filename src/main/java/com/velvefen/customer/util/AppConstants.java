/*
 * Holds the app name, read once at class load, a network hint built from it, and a shared mutable
 * network flag.
 */
package com.velvefen.customer.util;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

public class AppConstants {
	public static final String appName=MyApplication.getContext().getString(R.string.app_name);
	public static final String networkHint="请连接网络，\""+appName+"\"正常工作需要网络";
	public static boolean networkEnabled;
}
