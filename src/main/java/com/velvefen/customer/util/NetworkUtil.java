/*
 * Checks connectivity, and fetches a URL as a UTF-8 string, gunzipping the body when the server
 * marks it gzip. Failures and non-200 responses in httpGet give an empty string instead of an
 * exception, which UpdateChecker treats as no update.
 */
package com.velvefen.customer.util;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class NetworkUtil {
	
	/**
	 * False when there is no connectivity service, no active network, or any exception.
	 */
	public static boolean isNetworkAvailable(Context context){
		try {
			ConnectivityManager connectivityManager=(ConnectivityManager)
															context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityManager==null||
							connectivityManager.getActiveNetworkInfo()==null){
				return false;
			}else{
				return connectivityManager.getActiveNetworkInfo().isAvailable();
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static String httpGet(String urlString){
		String resultString="";
		HttpURLConnection connection=null;
		try {
			URL serverAddress=new URL(urlString);
			
			connection=(HttpURLConnection)serverAddress.openConnection();
			
			if (connection==null) {
				Logger.logInfo("httpURLConnection is null");
				return "";
			}
			
			connection.setConnectTimeout(5*1000);
			// Connect and read each time out after 5 seconds, and a timeout ends in the
			// SocketTimeoutException branch.
			connection.setReadTimeout(5*1000);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/json"); 
			// Setting Accept-Encoding by hand stops HttpURLConnection from decompressing on its
			// own, so the Content-Encoding header is checked below.
			connection.setRequestProperty("Accept-Encoding", "gzip"); 
			connection.setRequestProperty("Accept-Charset", "utf-8"); 
			
			connection.connect();
			
			// For 4xx and 5xx statuses this throws before the status check, and the general catch
			// handles it.
			InputStream receiveStream=connection.getInputStream();
			
			if(connection.getResponseCode()==200){
				String encoding="utf-8";
				String contentEncoding=connection.getContentEncoding();
				Logger.logInfo("content encoding:"+contentEncoding);
				InputStreamReader inputStreamReader;
				if (contentEncoding!=null&&contentEncoding.equalsIgnoreCase("gzip")) {
					GZIPInputStream zipInputStream=new GZIPInputStream(receiveStream); 
					inputStreamReader=new InputStreamReader(zipInputStream, encoding);
				}else {
					inputStreamReader=new InputStreamReader(receiveStream, encoding);
				}
				BufferedReader reader=new BufferedReader(inputStreamReader);
				StringBuffer stringBuffer=new StringBuffer();
				String readLine=null;
				// readLine drops line breaks, so a multi-line body comes back joined on one line.
				while ((readLine=reader.readLine())!=null) {
					stringBuffer.append(readLine);	
					Logger.logInfo("readLine:"+readLine);
				}
				resultString=stringBuffer.toString();
				Logger.logInfo("get version result:"+resultString);
			}
			// Closed only on the normal path; after an exception, disconnect in finally releases
			// it.
			receiveStream.close();
		} catch (SocketTimeoutException e) {
			Logger.logInfo("get version connection outtime");
		} catch (Exception e) {
			Logger.logInfo("get version exception:"+e.toString());
		} finally {
			// also closes the stream when reading stopped partway
			if (connection!=null) {
				connection.disconnect();
			}
		}
		// Empty unless a 200 body was read completely.
		return resultString;
	}
}
