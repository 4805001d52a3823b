/*
 * Signs the user in by posting mobile and password, then logs the chat SDK in before opening
 * MainActivity and closing itself. The reply is turned into a LoginUser and saved before the SDK
 * login starts, so it is already stored if that login then fails. A progress dialog stays up from
 * the click until the SDK login succeeds or fail runs. Both of those paths post their UI work
 * through runOnUiThread.
 */
package com.cyveren.ss_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;
import com.cyveren.ss_android.model.LoginUser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Sign-in with mobile and password. The reply is saved as the current user, the chat SDK logs in
 * as the user's global id, and the main screen opens.
 */
public class LoginActivity extends BaseActivity {

    private EditText et_mobile;
    private EditText et_password;
    /**
     * Created for each accepted click and cancelled only by the success runnable or by fail.
     */
    ProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_password = (EditText) findViewById(R.id.et_password);
        // The last mobile outlives logout, so it is offered again.
        et_mobile.setText(getSharedPreferences(LoginUser.SP_LAST_LOGIN, Context.MODE_PRIVATE).getString("mobile", ""));
        txTitle.setText("登录");
    }

    public void onLoginClicked(View v) {
        // The mobile is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        String mobile = et_mobile.getText().toString().trim();
        String password = et_password.getText().toString();
        if (SSHelper.StringIsEmptyOrNull(mobile) || SSHelper.StringIsEmptyOrNull(password)) {
            Toast.makeText(this, "请填写手机号和密码", Toast.LENGTH_SHORT).show();
            return;
        }

        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("正在登录");
        m_pDialog.show();

        RequestParams rp = new RequestParams();
        rp.put("mobile", mobile);
        rp.put("password", password);
        // The client is built with false here, while the other screens shown use the no-argument
        // form.
        new MyAsyncHttpClient(false).post("https://app.storefront.example/api/v3/users/sign_in.json", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LoginUser user = new LoginUser(response);
                user.save(getApplicationContext());
                // Every user logs into the chat SDK with the same Constant.HX_PWD; only the global
                // id differs.
                EMChatManager.getInstance().login(user.getGlobalID(), Constant.HX_PWD, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_pDialog.cancel();
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(int code, final String message) {
                        // The SDK's own error text is what the user sees.
                        fail(message);
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON error body is not shown; a fixed message is used instead.
                fail("登录失败，请稍后再试");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // the server's refusal, in its own words
                fail(responseString);
            }
        });
    }

    /**
     * Callable from the HTTP handler and from the SDK callbacks alike, because the dialog and
     * toast work is posted to the UI thread.
     */
    private void fail(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_pDialog.cancel();
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
