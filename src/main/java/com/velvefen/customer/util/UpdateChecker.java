/*
 * Runs on its own thread: fetches version JSON from url, compares its versionName with
 * currentVersion and sends exactly one message to handler. what is 2011 when a newer version
 * exists, with the download URL in obj and the description under "des". Any other outcome,
 * including network or parse failure, sends 2012.
 */
package com.velvefen.customer.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

import org.json.JSONObject;

public class UpdateChecker extends Thread {

	private Handler handler;
	private String url;
	private String currentVersion;
	
	public UpdateChecker(Handler handler,String currentVersion,String url){
		this.handler=handler;
		this.currentVersion=currentVersion;
		this.url=url;
	}
	
	@Override
	public void run() {
		checkVersion();
	}
	
	private void checkVersion(){
		String resultString=NetworkUtil.httpGet(url);
		Message msg=Message.obtain();
		// no newer version
		msg.what=2012;
		// An empty string means httpGet failed or got a non-200 reply, and leaves what at 2012.
		if(!resultString.equals("")){
			try {
				JSONObject jsonObject=new JSONObject(resultString);
				//the version info of non-oem versions is wrapped in a "data" object
				int isOem=MyApplication.getContext().getResources().getInteger(R.integer.is_oem);
				if(isOem!=1){
					// Throws if "data" is absent, and the catch keeps what at 2012.
					jsonObject=jsonObject.getJSONObject("data");
				}
				if(jsonObject!=null){
					// The cast throws if versionName is not a string, which also ends in 2012.
					String remoteVersionName=(String)jsonObject.get("versionName");
					if(remoteVersionName!=null){
						if(isNewer(currentVersion, remoteVersionName)){
							// newer version available
							msg.obj=jsonObject.getString("downUrl");
							Bundle data=new Bundle();
							// If description is missing, obj is already set but what stays 2012.
							data.putString("des", jsonObject.getString("description"));
							msg.setData(data);
							msg.what=2011;
							System.out.println("version ok");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Sent on every path, so the handler always gets one reply.
		handler.sendMessage(msg);
	}

	/**
	 * Compares the dotted parts as numbers, one by one; a missing part counts as 0, so 1.3.0 is
	 * newer than 1.2.10 and 1.2 equals 1.2.0.
	 */
	static boolean isNewer(String currentVersion, String remoteVersion){
		// Integer.parseInt throws on a part such as "2-beta", which checkVersion's catch turns
		// into 2012.
		String[] local=currentVersion.split("\\.");
		String[] remote=remoteVersion.split("\\.");
		for(int i=0;i<Math.max(local.length, remote.length);i++){
			int l=i<local.length?Integer.parseInt(local[i]):0;
			int r=i<remote.length?Integer.parseInt(remote[i]):0;
			if(l!=r){
				// The first unequal part decides, so later parts are never read.
				return l<r;
			}
		}
		return false;
	}
}
