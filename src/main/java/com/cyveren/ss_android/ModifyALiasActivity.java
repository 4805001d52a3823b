/*
 * Lets the user set an alias for one friend. onCreate parses the "json" extra into the json field
 * and uses it to pick the hint. onSaveClicked later reads "global_id" from that same field and
 * sends it with the typed text and the current user's token. A spinner stays up until the server
 * replies. An object reply finishes the screen with the alias, while a failure shows a toast and
 * leaves the screen open.
 */
package com.cyveren.ss_android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the alias for one friend, whose record arrives as a JSON string in the "json" extra. On
 * success it returns the alias with RESULT_ALIAS_MODIFIED.
 */
public class ModifyALiasActivity extends BaseActivity {
	
	private EditText et_nickName;
	
	private ProgressDialog m_pDialog;
	
	/**
	 * Set only in onCreate; it stays null when the intent carries no "json" extra.
	 */
	JSONObject json;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_alias);
	
		et_nickName = (EditText)findViewById(R.id.et_nick_name);
		
		String jsonStr = getIntent().getStringExtra("json");
		try {
			if(jsonStr != null){
				json = new JSONObject(jsonStr);
				
				// The JSONObject.NULL check is needed because getString on a JSON null returns the
				// text "null", which would otherwise become the hint. A null or empty alias falls
				// back to "nickname". A missing key throws, and the empty catch leaves the hint
				// unset.
				if(!json.get("nickname_alias").equals(JSONObject.NULL) && !TextUtils.isEmpty(json.getString("nickname_alias"))){
					et_nickName.setHint(json.getString("nickname_alias"));
				}else{
					et_nickName.setHint(json.getString("nickname"));
				}
			}
		} catch (JSONException e) {
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		txTitle.setText("修改备注");
		
	}
	
	public void onSaveClicked(View v){
		try {
			// If "global_id" is absent, this throws before the spinner is shown, and the outer
			// catch ends the click with no request and no message.
			final String globalId = json.getString("global_id");
			final String nickName = et_nickName.getText().toString();
			
			if(SSHelper.StringIsEmptyOrNull(nickName)){
				Toast.makeText(ModifyALiasActivity.this, "请填写备注", Toast.LENGTH_SHORT).show();
				return;
			}
			
			m_pDialog = new ProgressDialog(ModifyALiasActivity.this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("提示");
			m_pDialog.setMessage("正在保存备注");
			m_pDialog.show();
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams rp = new RequestParams();
			
			rp.put("target_global_id", globalId);
			rp.put("nickname_alias", nickName);
			
			client.addHeader("Authorization", "Basic " + LoginUser.getCurrentUser().getToken());
			// The request sends target_global_id and nickname_alias as form parameters.
			client.post("https://app.storefront.example/api/v3/friends/mark_nickname_alias.json", rp,
					new JsonHttpResponseHandler(){
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							// The dialog and toast work is queued on the main looper, so it runs
							// on the UI thread whichever thread delivers the callback.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									m_pDialog.cancel();
									
									Toast.makeText(ModifyALiasActivity.this, "修改备注失败，请稍后再试", Toast.LENGTH_SHORT).show();
								}
							});
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// A JSON error body is routed into the string overload so both failure
							// kinds share one path; String.valueOf turns a null body into "null".
							onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
						}
						
						// Only an object reply completes the save; a top-level array reply does
						// nothing here.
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
									
									Intent intent = new Intent();
									intent.putExtra("nickname", nickName);
									// The caller reads the new alias under the "nickname" key with
									// this result code.
									setResult(Constant.RESULT_ALIAS_MODIFIED, intent);
									finish();
								}
							});
						}
					});
		} catch (JSONException e) {
		}
	}
}
