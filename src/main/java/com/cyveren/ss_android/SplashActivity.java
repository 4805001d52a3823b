/*
 * Decides where the app goes after the splash screen, first asking the server on a worker thread
 * whether a forced update is required. When force_update is true, it shows a dialog that cannot be
 * dismissed; its button queues the new APK with DownloadManager and registers CompleteReceiver. A
 * false flag, a parse error or a failed request ends in startApp. startApp waits on its own thread
 * and opens MainActivity if a saved login loads; otherwise it clears the login, logs out of
 * HXSDKHelper and opens LoginActivity. When the matching download finishes, the receiver cancels
 * the spinner and opens the installer only for an APK that passes isSignedLikeThisApp.
 */
package com.cyveren.ss_android;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.controller.HXSDKHelper;
import com.cyveren.ss_android.applib.model.MySyncHttpClient;
import com.cyveren.ss_android.model.LoginUser;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	/**
	 * Minimum time in milliseconds the splash stays up before startApp moves on.
	 */
	private final static int sleepTime = 1000;
	ProgressDialog m_pDialog;
	/**
	 * Static, so it is shared by every instance of this activity; it stays 0 until a download is
	 * enqueued.
	 */
	private static long downloadId = 0;
	/**
	 * Null until the first download tap; onDestroy relies on that to skip unregistering.
	 */
	private CompleteReceiver completeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_splash);
		super.onCreate(savedInstanceState);
	}
	 @Override
	   protected void onStart() {
	       super.onStart();
	       
	       // The version check runs off the UI thread, so the dialog code below is posted with
	       // runOnUiThread.
	       Thread t = new Thread(new Runnable() {
	           @Override
	           public void run() {
		           try
		           {
		        	   MySyncHttpClient client = new MySyncHttpClient(false);
		        	   RequestParams rp = new RequestParams();
		        	   rp.put("client_version", 2);
		        	   rp.put("channel", "web");
		        	   client.get("http://app.vendor.example/api/v3/client_versions/current.json",rp,new JsonHttpResponseHandler(){
		        		    @Override
		        			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		                     Log.d("bind", response.toString());
		        		    }
		        		    @Override
		        			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		                     try
		                     {
		           	             // getBoolean throws when force_update is missing, and the catch
		           	             // below turns that into startApp.
		           	             boolean needUpdate = response.getBoolean("force_update");
		                    	 if(needUpdate)
		                    	 {
			                    	  final String version = response.getString("latest");
			                    	  final String apkUrl = response.getString("download_url");
			                    	  // This branch never calls startApp, so the user can only
			                    	  // proceed by downloading.
			                    	  runOnUiThread(new Runnable() 
			                    	  {
										@Override
									   public void run() {
											 AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this); 
									         builder.setTitle("有新版本咯"); 
									         builder.setMessage("请下载店秀的最新版本，当前最新版本号是："+version); 
									         builder.setPositiveButton("下载", new DialogInterface.OnClickListener() 
									         { 
									             @Override 
									             public void onClick(DialogInterface dialog, int which) 
									             { 
									         
									            dialog.dismiss(); 
									        	 // The spinner stays up until CompleteReceiver sees
									        	 // the matching download finish.
									        	 m_pDialog = new  ProgressDialog(SplashActivity.this);
									        	 m_pDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
									        	 m_pDialog.setTitle("提示");
									        	 m_pDialog.setMessage("正在下载最新版店秀，请稍后");
									        	 m_pDialog.show();
									        	 DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);  
									        	 DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));  

									        	 // Saved as cyveren.apk in the public Downloads
									        	 // folder.
									        	 request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "cyveren.apk");  
									        	 request.setTitle("店秀");  
									        	 request.setDescription("下载店秀新版本");  
									        	 request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  
									        	 request.setMimeType("application/vnd.android.package-archive");  
									        	 // The id is stored so CompleteReceiver can ignore
									        	 // completions of other downloads.
									        	 downloadId = downloadManager.enqueue(request);  
									        	 
									        	 // One receiver serves every download: it matches the latest downloadId.
									        	 if (completeReceiver == null) {
									        	 completeReceiver = new CompleteReceiver();  //实例化一个实现了BroadcastReceiver的类  

									        	 //注册下载广播，当下载完成时，会发送下载完成的广播，通知广播接收的类自动更新安装文件  
									        	 registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));  
									        	 }
									        	
									         }
									        	 
									            
									         }); 
									         // Non-cancelable, so Back or an outside tap cannot
									         // dismiss the update prompt.
									         builder.setCancelable(false);
									         AlertDialog dialog = builder.create();
									         dialog.show();
											
										}
									});
		                    	 }
		                    	 else
		                    	{
		                    		 startApp();
		                    	}
		                     }
		                     catch (Exception e) {
		                    	 // Any JSON error falls back to the normal start.
		                    	 startApp();
		                     }
		                     Log.d("bind", response.toString());
		        		    }
		        		    @Override
		        			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
		        		    	startApp();
		        		    }
		        		    @Override
		        			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
		        		    	startApp();
		        		    }
		        		    @Override
		        			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse){
		        		    	startApp();
		        		    }
		        	   });
		           
		           }
		           catch (Exception e) {
		        	   startApp();
			       }
	           }
	       });
	       t.start();	
	   }

	/**
	 * Runs its own thread so the sleep never blocks the UI thread, whichever thread called it.
	 */
	protected void startApp()
	{
	 Thread t2 = new Thread(new Runnable() {
         @Override
         public void run() {
        	 
			LoginUser login = LoginUser.load(getApplicationContext());
			if (login != null) {
				long begin = System.currentTimeMillis();
				// costTime is taken right after begin, so the wait is close to the full sleepTime,
				// e.g. 1000 - 0 = 1000 ms.
				long costTime = System.currentTimeMillis() - begin;
				if (sleepTime - costTime > 0) {
					try {
						Thread.sleep(sleepTime - costTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				startActivity(new Intent(SplashActivity.this,
						MainActivity.class));
				finish();
			}
			else
			{
				try
				{
					// Without a saved login, stored login data is cleared and HXSDKHelper is
					// logged out before the login screen opens.
					LoginUser.clear(getApplicationContext());
					HXSDKHelper.getInstance().logout(false,null);
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e) {
				}
				startActivity(new Intent(SplashActivity.this,
						LoginActivity.class));
				finish();
				
			}
	   }
});
t2.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(getApplicationContext());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(getApplicationContext());
	}
	/**
	 * Returns true only when the archive parses, carries signatures and names this app's package,
	 * and its signature set equals the installed app's. Comparing HashSets ignores order and
	 * duplicates. A missing installed package yields false.
	 */
	private static boolean isSignedLikeThisApp(Context context, String archivePath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || installed.signatures == null
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The receiver exists only if the user tapped download, so it is unregistered only in that
		// case.
		if(completeReceiver!=null){
            unregisterReceiver(completeReceiver);
		}
	}
	/**
	 * Registered once and matched against the static downloadId, so it follows the most recent
	 * enqueue.
	 */
	class CompleteReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            //获取下载的文件id  
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);  
            // A missing extra gives -1; any id other than downloadId is ignored.
            if(reference==downloadId){
                DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);  
				// The spinner is cancelled whether or not the install below goes ahead.
				runOnUiThread(new Runnable()  {
					@Override
					public void run() {
					if(m_pDialog!=null)
					{
						m_pDialog.cancel();
					}
					}
				});
                //自动安装apk  
                DownloadManager.Query query = new DownloadManager.Query();  
                //在开头添加过滤ID信息  
                query.setFilterById(reference);  
                Cursor c = downManager.query(query);  
                if (c.moveToFirst()) {  
                    // The local path is checked against this app's package and signatures. A null
                    // or mismatched file stays in Downloads without an install prompt.
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);  
                    String fileName = c.getString(columnIndex);  
                    if (fileName != null && isSignedLikeThisApp(context, fileName)) {
                        Intent install = new Intent(Intent.ACTION_VIEW);  
                        install.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");  
                        // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not
                        // an activity.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                        context.startActivity(install);  
                    }
                }  
                c.close(); 
            }
        }  
    }
	
}
