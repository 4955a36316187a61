/*
 * Background thread that downloads one URL into a directory and reports on the caller's Handler.
 * Code 2010 means too little storage, 2014 carries a progress percent, 2008 carries the saved path
 * on success, and 2009 means failure. The file name is the decoded last segment of the
 * connection's URL path. Before anything is written, the file name is checked to make sure it
 * resolves inside saveDir. The body is copied in 1 KB chunks, and progress is sent only when the
 * content length is known.
 */
package com.velvefen.customer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Downloader extends Thread
{
	private Handler handler;  //用于把下载状态传数给调用者
	private String saveDir;  //要保存文件的目录
	private String url; //下载地址
	
	public Downloader(Handler handler, String url, String saveDir)
	{
		this.handler = handler;
		this.url = url;
		this.saveDir = saveDir;
	}
 
 	@Override
	public void run() {
		this.download();
	}
 
	private void download()
	{
		boolean done = false;
		String newApkPath = null;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			URL downURL = new URL(this.url);
			URLConnection conn = downURL.openConnection();
			
			// A value of -1 means the length is unknown, in which case the storage check and
			// progress messages are skipped.
			int fileSize = conn.getContentLength();
			
			if(fileSize != -1)
			{
				Logger.logInfo("down file size:" + fileSize);
			}

			if (fileSize != -1
					&& StorageUtil.getAvailableStorageSize() < fileSize)
			{
				// This return still runs the finally block, but it skips the final report, so only
				// 2010 is sent.
				handler.sendEmptyMessage(2010); // 存储空间不足
				return;
			}
			
			
			float downloadedSize = 0;

			String filePath = conn.getURL().getFile();
			// Takes the last path segment and decodes it. For example, "/files/app%20v2.apk" gives
			// "app v2.apk".
			String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
			fileName = Uri.decode(fileName);//转义解码
			
			Logger.logInfo("real url:" + conn.getURL());
			
			Logger.logInfo("download file name:" + fileName);
			
		    newApkPath = StorageUtil.createSubDirPath(saveDir, fileName);
			Logger.logInfo("download fiel full path:" + newApkPath);
			// Rejects names that would resolve outside saveDir, such as ones containing "..". The
			// thrown exception is caught below and ends in message 2009.
			if (!isInsideDir(new File(newApkPath), new File(saveDir)))
			{
				throw new IOException("invalid download file name:" + fileName);
			}
			input = conn.getInputStream();
		    byte[] buffer = new byte[1024];
		    int offset = 0;
		    int percent = 0;   
			output = new FileOutputStream(newApkPath);
		    while ((offset = input.read(buffer)) != -1)
		    { 
		        output.write(buffer,0,offset); 
		        downloadedSize += offset;
		        if(fileSize != -1)
				{	
					// For example, 512000 of 1024000 bytes gives 50. A value of 0 is not sent.
					percent = (int)(downloadedSize/fileSize*100);
					
					if(percent > 0)
					{
						Message msg = Message.obtain();
						msg.what = 2014; // 下载进度
						msg.arg1 = percent;
						handler.sendMessage(msg);
					}
				}

		    } 
		    
		    output.close(); 
		    input.close();  
		    done = true;
		}
	 	catch (Exception e)
	 	{
	 		Logger.logInfo("download exception:" + e.toString());
	 	}
		finally
		{
			try
			{
				if (output != null) output.close();
				if (input != null) input.close();
			}
			catch (IOException e)
			{
			}
		}
	 	
		Logger.logInfo("downLoadResource:" + done);
		
		if(done)
		{
  			// Sends 100 first so the progress dialog closes, then sends 2008 with the saved path.
  			Message msg = Message.obtain();
  			msg.what = 2014;
			msg.arg1 = 100;
			handler.sendMessage(msg);
			Message message = Message.obtain();
			message.what = 2008; // 下载成功
			message.obj = newApkPath;
			handler.sendMessage(message);
			Logger.logInfo("download update success");
        }
        else
        {
        	handler.sendEmptyMessage(2009); // 下载失败
        	Logger.logInfo("download update fail");
        }
	}

	/**
	 * Compares canonical paths. The trailing separator ensures that a file under "/a/bc" is not
	 * accepted as being inside "/a/b".
	 */
	private static boolean isInsideDir(File file, File dir) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
		{
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
 
	
	
 
}
