/*
 * Static logging hooks called from NetworkUtil; their bodies are empty, so calls produce no
 * output.
 */
package com.velvefen.customer.util;

public class Logger {

	public static void logWithTag(String  TAG, String msg){
	}
	
	public static void logError(String msg){
	}
	
	public static void logInfo(String msg){
	}
}
