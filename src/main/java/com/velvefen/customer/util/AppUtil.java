/*
 * Static helpers for logging, app and device details, and current time strings. The helpers that
 * read the static context need setContext to have been called first.
 */
package com.velvefen.customer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velvefen.customer.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 获取设备及应用相关信息
 * 生成当前时间
 * 日志的分段打印等
 */
public class AppUtil {
	/**
	 * getVersionName, getDeviceId and getAppInfo dereference this field, so it must be set through
	 * setContext before any of them runs.
	 */
	public static Context context;

	public static void setContext(Context mcontext) {
		context = mcontext;
	}

	public static void logChunkedDefault(String msg){
		logChunked("DEFAULT_TAG",msg);
	}

	/**
	 * Logcat cuts long entries, so messages longer than 3072 characters go out in pieces: a
	 * 7000-character message is logged as 3072, 3072 and 856 characters.
	 */
	public static void logChunked(String tag, String msg) {
		if (tag == null || tag.length() == 0
				|| msg == null || msg.length() == 0) {
			// A null or empty tag or message logs nothing.
			return;
		}
		final int segmentSize = 1024 * 3;
		long length = msg.length();
		if (length <= segmentSize ) {// 长度小于等于限制直接打印
			Log.d(tag, msg);
		}else {
			while (msg.length() > segmentSize ) {// 循环分段打印日志
				String logContent = msg.substring(0, segmentSize );
				msg = msg.substring(segmentSize);
				Log.d(tag, logContent);
			}
			Log.d(tag, msg);// 打印剩余日志
		}
	}

	/**
	 * Whether url is on the web app's own server, the host of url_index. Only those pages stay in
	 * the main WebView, where the bridge is, and get the location.
	 */
	public static boolean isAppPage(Context context, String url) {
		String host = Uri.parse(url).getHost();
		return host != null && host.equals(Uri.parse(context.getString(R.string.url_index)).getHost());
	}

	/**
	 * 得到当前应用的版本名
	 */
	public static String getVersionName() {
		// Stays empty if the package lookup throws.
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
					0);
			versionName = pinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 得到手机的 id
	 */
	public static String getDeviceId(){
		// Both a null id and any exception from the telephony lookup give an empty string.
		String string = "";
		try {
			TelephonyManager tm =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			if (null==deviceId){
				deviceId="";
			}
			string = deviceId;
		} catch (Exception e) {
			string = "";
			e.printStackTrace();
		}
		return string;
	}

	public static String getDeviceInfo(){
		// Manufacturer, model and release, tab-separated.
		return android.os.Build.MANUFACTURER + '\t'
				+ android.os.Build.MODEL + '\t' + android.os.Build.VERSION.RELEASE;
	}

	public static String getAppInfo(){
		return context.getString(R.string.app_name)+'\t'+getVersionName()+'\t'+"JPush Version:3.1.6";
	}

	public static String getCurrentTime(){
		// A new formatter per call, in the default locale and time zone, so calls share no
		// formatter state.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		Date curDate =  new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	public static String getCurrentDate(){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		Date curDate =  new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	public static String getLogTag(){
		return "velvefen.customer";
	}
}
