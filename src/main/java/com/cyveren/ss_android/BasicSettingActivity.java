/*
 * Shows the signed-in user's nickname and avatar and lets the user replace the avatar. onResume
 * redraws both from LoginUser's current user. A tap on the avatar opens the gallery picker, and
 * its result goes to AvantarCropActivity. The cropped file path comes back through
 * onActivityResult into uploadAvatar. That method compresses the image and uploads it through
 * SSHelper, then posts the returned asset id to the server and stores the reply's avatar_url on
 * the current user before redrawing. A progress dialog covers the whole upload and is cancelled
 * either by the success handler or by uploadFailed.
 */
package com.cyveren.ss_android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;
import com.cyveren.ss_android.model.LoginUser;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The user's avatar and nickname. A new avatar is picked from the gallery, cropped, uploaded and
 * then set on the server; its url is saved on the current user.
 */
public class BasicSettingActivity extends BaseActivity {

    private ImageView iv_avatar;
    private TextView tv_nickname;
    /**
     * Created anew by each uploadAvatar call and cancelled by the server success handler or by
     * uploadFailed, so those callbacks expect it to have been shown first.
     */
    ProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_setting);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        txTitle.setText("基本设置");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on every resume also picks up a nickname changed in ModifyNickNameActivity,
        // which is started without waiting for a result.
        refresh();
    }

    void refresh() {
        tv_nickname.setText(LoginUser.getCurrentUser().getNickname());
        // The url comes from the saved user, so after an upload the new avatar shows only once the
        // reply has been stored and refresh has run again.
        Picasso.with(this).load(LoginUser.getCurrentUser().getAvatarUrl()).into(iv_avatar);
    }

    public void onAvatarClicked(View v) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Constant.REQUEST_IMAGE);
    }

    public void onNickNameClicked(View v) {
        startActivity(new Intent(this, ModifyNickNameActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two steps share this callback. The gallery pick, answered with RESULT_OK, starts the
        // crop screen with the picked content uri as its "file" extra. The crop screen answers
        // with RESULT_IMAGE_CROPPED and a "file" path, which is uploaded. Any other pairing, such
        // as a cancelled pick, does nothing.
        if (requestCode == Constant.REQUEST_IMAGE && resultCode == RESULT_OK) {
            Intent crop = new Intent(this, AvantarCropActivity.class);
            crop.putExtra("file", data.getData().toString());
            startActivityForResult(crop, Constant.REQUEST_AVATAR_CROP);
        } else if (requestCode == Constant.REQUEST_AVATAR_CROP && resultCode == Constant.RESULT_IMAGE_CROPPED) {
            uploadAvatar(data.getStringExtra("file"));
        }
    }

    private void uploadAvatar(String path) {
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("正在上传头像");
        m_pDialog.show();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // options is passed in so that its outWidth and outHeight, read right after this call, can
        // go with the upload as the image size.
        byte[] data = SSHelper.getCompressImageData(path, 400, 400, options);
        SSHelper.UploadToQiniu(data, "jpg", options.outWidth, options.outHeight, data.length, 0, new SSHelper.QiniuUploadCallBack() {
            @Override
            public void onSuccess(int assetId, String url) {
                RequestParams rp = new RequestParams();
                // The server is given only the asset id; the url shown afterwards is the
                // avatar_url of its reply, not the url from the upload callback.
                rp.put("avatar", assetId);
                new MyAsyncHttpClient().post("https://app.storefront.example/api/v3/users/update_avatar.json", rp, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        m_pDialog.cancel();
                        LoginUser user = LoginUser.getCurrentUser();
                        user.setAvatarUrl(response.optString("avatar_url"));
                        // The url is set on the current user and saved before refresh reads it
                        // back for display.
                        user.save(getApplicationContext());
                        refresh();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        uploadFailed();
                    }

                    // The client library reports a failure either with a JSON body or with a plain
                    // string, so both overloads end in the same toast.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        uploadFailed();
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                uploadFailed();
            }
        });
    }

    private void uploadFailed() {
        m_pDialog.cancel();
        Toast.makeText(this, "上传头像失败，请稍后再试", Toast.LENGTH_SHORT).show();
    }
}
