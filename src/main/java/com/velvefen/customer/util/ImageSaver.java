/*
 * Downloads an image URL and saves it as a timestamped JPEG under the app-named folder on external
 * storage, with a progress dialog shown meanwhile. startDownload runs the download on one worker
 * thread, which hands the decoded bitmap to a second thread to write and media-scan it. The
 * workers share fileName, bitmap and resultMessage through fields. resultHandler then dismisses
 * the dialog and shows resultMessage on the thread that built the object.
 */
package com.velvefen.customer.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

public class ImageSaver {

    /**
     * Built at class load, so MyApplication's context must exist before this class is first used.
     */
    private static final String savePath=Environment.getExternalStorageDirectory()+"/"+MyApplication.getContext().getString(R.string.app_name)+"/";

    private Context context;
    private ProgressDialog progressDialog;
    private String url="";
    /**
     * Replaced by a timestamp name in downloadRunnable before any save.
     */
    private String fileName="二维码";
    private String resultMessage="";
    private Bitmap bitmap;

    public ImageSaver(Context context,String url) {
        this.progressDialog = null;
        this.context=context;
        this.url = url;
        // The final argument makes the dialog indeterminate, and the constructor has to run on a
        // thread that can show UI.
        this.progressDialog=ProgressDialog.show(this.context, "保存图片", "图片正在保存中，请稍等...", true);
    }

    public void startDownload(){
        new Thread(downloadRunnable).start();
    }

    /**
     * Returns null for any status other than 200. decodeStream then yields a null bitmap, which
     * saveBitmap refuses with an IOException.
     */
    public InputStream openImageStream(String url) throws IOException{
        URL imageUrl = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection)imageUrl.openConnection();
        httpURLConnection.setConnectTimeout(5000);
        httpURLConnection.setRequestMethod("GET");
        if(httpURLConnection.getResponseCode()==200){
            return httpURLConnection.getInputStream();
        }
        return null;
    }

    public void saveBitmap(Bitmap bitmap, String fileName) throws IOException {
        if (bitmap == null) {
            throw new IOException("no picture");
        }
        // mkdir creates only the last folder, so this relies on the storage root already existing.
        File saveDir = new File(savePath);
        if(!saveDir.exists()){
            saveDir.mkdir();
        }
        // FileOutputStream replaces a file of the same name, so two saves in the same second keep
        // only the later image.
        File file = new File(savePath+fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

        try {
            // The image is always re-encoded as JPEG at quality 80, whatever its source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            // Runs even if compress throws, so the file handle is released.
            bos.close();
        }
    }

    private Runnable saveRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                saveBitmap(bitmap, fileName);
                // The dialog is dismissed only once the scan of the saved file reports back.
                MediaScannerConnection.scanFile(context, new String[]{savePath+fileName}, new String[]{"image/jpeg"},
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                                // The scan callback is not on the handler's thread, so the result
                                // goes through resultHandler.
                                resultMessage="已存入文件管理-"+MyApplication.getContext().getString(R.string.app_name)+"图片文件夹！";
                                resultHandler.sendMessage(resultHandler.obtainMessage());
                            }
                        });
            }
            catch (IOException e)
            {
                // Also reached for a null bitmap, which saveBitmap rejects.
                resultMessage="图片保存失败！请退出重试";
                resultHandler.sendMessage(resultHandler.obtainMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Created by the no-argument constructor at field init, so it is bound to the constructing
     * thread's looper.
     */
    private Handler resultHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            progressDialog.dismiss();
            Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show();
        }
    };

    private Runnable downloadRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so January becomes 01.
                int month = calendar.get(Calendar.MONTH)+1;
                int day = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                final String urlString=url;
                // Each part is zero-padded, so different seconds give different names.
                fileName=String.format(Locale.US, "%04d%02d%02d%02d%02d%02d.jpg", year, month, day, hour, minute, second);
                InputStream imageStream = openImageStream(urlString);
                bitmap = imageStream == null ? null : BitmapFactory.decodeStream(imageStream);
                // The save runs on a further thread, and this runnable ends without waiting for
                // it.
                new Thread(saveRunnable).start();
            }
            catch (Exception e)
            {
                // toasts must be shown on the thread that owns resultHandler
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reached when the URL is malformed, the connection fails or decoding
                        // throws.
                        progressDialog.dismiss();
                        Toast.makeText(context, "无法链接网络！", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
        }
    };
}
