/*
 * Reports free bytes on external storage and joins a root path with a subfolder name.
 */
package com.velvefen.customer.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

	public static long getAvailableStorageSize(){
		File sdcardDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdcardDir.getPath());
		// blockSize is a long, so the product is computed in long: 4096 × 1,000,000 blocks is
		// 4,096,000,000, which would overflow an int.
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		return blockSize*availCount; 
	}
	
	public static String createSubDirPath(String rootDir,String subDirName){
		String subDirPath=rootDir+"/"+subDirName;
		// mkdirs creates rootDir and any missing parents; subDirPath is only built as a string.
		File subDirFile=new File(rootDir);
		if(!subDirFile.exists()){
			subDirFile.mkdirs();
		}
		return subDirPath;
	}
}
