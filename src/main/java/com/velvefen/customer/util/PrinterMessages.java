/*
 * Message texts for Bluetooth printer connection and phone-capture status, plus one request id
 * fixed when the class loads.
 */
package com.velvefen.customer.util;

public class PrinterMessages {
	public static String connectSuccessMsg="蓝牙打印机连接成功";
	public static String connectFailMsg="蓝牙打印机连接失败。解决方法：\n方法一:再次打开连接蓝牙打印机的界面，点击 搜索并连接蓝牙打印机 按钮，然后连接搜索到的蓝牙打印机\n方法二：若方法一无效，请重启 蓝牙打印机  \n方法三：若方法一、二无效，请重启 蓝牙打印机 以及 设备（设备指手机或平板）";
	public static String notConnectedMsg="没有连接蓝牙打印机，是否连接";
	public static String connectingMsg="正在连接：";
	public static String startCatchSuccessMsg="开启手机捕捉成功";
	public static String stopCatchSuccessMsg="关闭手机捕捉成功";
	public static String pairSuccessMsg="蓝牙打印机配对成功，正在重新连接";
	public static String alreadyConnectedMsg="已经连接了一台蓝牙打印机,是否连接另外的蓝牙打印机";

	/**
	 * The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative; it
	 * stays the same for the life of the process.
	 */
	public static final int requestId=(int)System.currentTimeMillis();
}
