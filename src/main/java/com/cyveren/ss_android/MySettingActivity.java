/*
 * Holds the auto-accept-friend-request switch and logout. onCreate routes every switch change to
 * onisAutoAcceptFriendRequestChanged, which posts the new state and stores the server's returned
 * flag in the cached Setting. onStart loads that flag back into the switch, inverted. Logout goes
 * through HXSDKHelper; on success it clears local state, returns RESULT_EXIT, and opens
 * LoginActivity.
 */
package com.cyveren.ss_android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.easemob.EMCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.controller.HXSDKHelper;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.model.LoginUser;
import com.cyveren.ss_android.model.Setting;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySettingActivity extends BaseActivity {
	protected static final String TAG = "MySetting";
	
	private Switch switch_isAutoAcceptFriendRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_setting);
		
		switch_isAutoAcceptFriendRequest = (Switch)findViewById(R.id.switch_iaafr);
		
		// The listener fires on programmatic setChecked as well as on user taps.
		switch_isAutoAcceptFriendRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onisAutoAcceptFriendRequestChanged(buttonView, isChecked);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		txTitle.setText("设置");
		
		Setting setting = Setting.getCurrentSetting();
		if(setting != null){
			// the switch shows the inverse of the stored flag
			switch_isAutoAcceptFriendRequest.setChecked(!setting.isAutoAcceptFriendRequest());
		}
	}
	
	public void onisAutoAcceptFriendRequestChanged(CompoundButton buttonView, boolean isChecked){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		
		// Checked sends 1 and unchecked sends 0.
		rp.put("auto_accept_friend_request", (isChecked ? 1 : 0));
		client.addHeader("Authorization", "Basic " + LoginUser.getCurrentUser().getToken());
		
		client.post("https://app.storefront.example/api/v3/users/update_settings.json", rp,
				new JsonHttpResponseHandler(){
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.d(TAG, responseString);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						Log.d(TAG, response.toString());
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// The reply's "friend_request_need_verfify" value is stored unchanged
							// as the auto-accept flag. onStart then shows its inverse, so a stored
							// true leaves the switch off.
							boolean isAutoAcceptFriendRequest = response.getBoolean("friend_request_need_verfify");
						
							Setting setting = Setting.getCurrentSetting();
							setting.setIsAutoAcceptFriendRequest(isAutoAcceptFriendRequest);
							// Saving with the application context keeps the flag across screens
							// and later onStart calls.
							setting.save(getApplicationContext());
						} catch (JSONException e) {
						}
					}
				});
	}
	
	public void onLogoutClicked(View view){
		// The log-out result arrives through the callback below.
		HXSDKHelper.getInstance().logout(true, new EMCallBack() {
			
			@Override
			public void onSuccess() {
				// Local cleanup and navigation are moved onto the UI thread because the callback
				// may arrive on another thread.
				runOnUiThread(new Runnable() {
					public void run() {
						//退出
						SSHelper.prepareLogout(getApplicationContext());
						
						// RESULT_EXIT is set before finish so the calling activity receives it.
						setResult(Constant.RESULT_EXIT);
						
						finish();
						// startActivity still works after finish, because finish only schedules
						// the close; the login screen opens as this one goes away.
						startActivity(new Intent(MySettingActivity.this, LoginActivity.class));
					}
				});
			}
			
			@Override
			public void onProgress(int progress, String status) {
				
			}
			
			@Override
			public void onError(int code, String message) {
				// On error, the queued runnable is empty, so the user stays signed in on this
				// screen with no message.
				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}
			
		});
	}
}
