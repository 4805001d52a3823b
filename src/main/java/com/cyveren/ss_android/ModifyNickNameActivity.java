/*
 * Lets the signed-in user change their own nickname. The hint shows the cached LoginUser nickname.
 * On save, the input is trimmed, a blank value is rejected with a toast, and the value is posted
 * under "nickname" with the user's token while a spinner shows. An object reply updates and
 * persists the cached LoginUser and closes the screen; a failure shows a toast and stays.
 */
package com.cyveren.ss_android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.model.LoginUser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyNickNameActivity extends BaseActivity {
	
	private EditText et_nickName;
	
	private ProgressDialog m_pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nick_name);
		
		et_nickName = (EditText)findViewById(R.id.et_nick_name);
		
		et_nickName.setHint(LoginUser.getCurrentUser().getNickname());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		txTitle.setText("修改昵称");
	}

	public void onSaveClicked(View v){
		// Trimmed before the empty check and before sending, so "  Bob " is sent as "Bob".
		final String nickName = et_nickName.getText().toString().trim();
		
		if(SSHelper.StringIsEmptyOrNull(nickName)){
			Toast.makeText(ModifyNickNameActivity.this, "请填写昵称", Toast.LENGTH_SHORT).show();
			return;
		}
		
		m_pDialog = new ProgressDialog(ModifyNickNameActivity.this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle("提示");
		m_pDialog.setMessage("正在保存昵称");
		m_pDialog.show();
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		
		rp.put("nickname", nickName);
		
		client.addHeader("Authorization", "Basic " + LoginUser.getCurrentUser().getToken());
		client.post("https://app.storefront.example/api/v3/users/update_nickname.json", rp, 
				new JsonHttpResponseHandler(){
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								m_pDialog.cancel();
								
								Toast.makeText(ModifyNickNameActivity.this, "修改昵称失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Funnels JSON error bodies into the string overload so both failure kinds
						// show the same toast.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
					
					// An array reply is ignored: the spinner stays and the screen stays open.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						 new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									m_pDialog.cancel();
									
									// The shared LoginUser object is changed and then saved with
									// the application context, so the new nickname outlasts this
									// activity.
									LoginUser loginUser = LoginUser.getCurrentUser();
									loginUser.setNickname(nickName);
									loginUser.save(getApplicationContext());
									// No setResult is called, so the caller gets the default
									// RESULT_CANCELED.
									finish();
								}
							});
					}
				});
	}
}
