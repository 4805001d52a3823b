/*
 * Shows another user's profile from a JSON string passed in the launching Intent, with actions
 * that depend on whether that user is a friend. onCreate parses the JSON once into fields (display
 * name, raw nickname, id, avatar URL) and sets which rows are visible, while refresh, run from
 * onResume and after an alias edit returns, redraws only the name labels. A friend request is
 * posted to the server and closes the screen with a result code; sharing loads the avatar bitmap
 * and hands a webpage message to the WeChat SDK. One progress dialog field serves both network
 * paths, and a touch hook hides the soft keyboard when a tap lands outside the focused text field.
 */
package com.cyveren.ss_android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fivehundredpx.android.blur.BlurringView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;
import com.cyveren.ss_android.widget.Share;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    private ImageView iv_avatar;
    private BlurringView blurringView;
    private RoundedImageView iv_avantar_circle;
    private TextView tv_nickname;
    private TextView tv_raw_nickname;
    private TextView tv_uid;
    private TextView tv_country;
    private TextView tv_seller;
    private ImageButton btn_more;
    private RelativeLayout row_liveShow;
    private Button btn_send_msg;
    private Button btn_send_friend_request;
    private RelativeLayout row_remark;
    private RelativeLayout row_send_msg;
    private RelativeLayout row_send_friend_request;
    private EditText et_remark;
    /**
     * Profile parsed from the "json" extra; it stays null when the extra is absent, and the
     * send-message and personal-show handlers read it without a null check.
     */
    private JSONObject json;
    private static final String TAG = "ProfileActivity";
    /**
     * Progress dialog shared by the friend request and the share flow; each call replaces it, and
     * the callbacks cancel whichever dialog is current when they run.
     */
    ProgressDialog m_pDialog;
    /**
     * Name shown in tv_nickname: the alias when one is set, otherwise the nickname, later replaced
     * by the name returned from the alias editor.
     */
    private String nickName;
    /**
     * Always the "nickname" value, shown as a second line only when it differs from nickName.
     */
    private String rawNickName;
    private String globalId;
    private String avatarUrl;
    private Share shareView;
    /** The share's avatar load, kept in a field because Picasso holds a Target only weakly. */
    private Target shareTarget;
    private FrameLayout container_share;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        iv_avatar=(ImageView)findViewById(R.id.iv_avantar);
        blurringView=(BlurringView)findViewById(R.id.blurring_view);
        iv_avantar_circle=(RoundedImageView)findViewById(R.id.iv_avantar_circle);
        tv_nickname=(TextView)findViewById(R.id.tv_nickname);
        tv_raw_nickname=(TextView)findViewById(R.id.tv_raw_nickname);
        tv_seller=(TextView)findViewById(R.id.tv_seller);
        tv_country=(TextView)findViewById(R.id.tv_country);
        tv_uid=(TextView)findViewById(R.id.tv_uid);
        btn_more=(ImageButton)findViewById(R.id.btn_more);
        row_liveShow=(RelativeLayout)findViewById(R.id.liveshowCell);
        row_remark=(RelativeLayout)findViewById(R.id.row_remark);
        btn_send_msg=(Button)findViewById(R.id.btn_send_msg);
        btn_send_friend_request=(Button)findViewById(R.id.btn_send_friend_request);
        row_send_msg=(RelativeLayout)findViewById(R.id.row_send_msg);
        row_send_friend_request=(RelativeLayout)findViewById(R.id.row_send_friend_request);
        et_remark=(EditText)findViewById(R.id.et_remark);

        container_share=(FrameLayout)findViewById(R.id.container_share);
        container_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(v);
            }
        });


        // The blurring view draws a blurred copy of iv_avatar, so the avatar bitmap set on
        // iv_avatar becomes the blurred header.
        blurringView.setBlurredView(iv_avatar);
        // Without this extra every step below is skipped and the views keep their layout defaults.
        String jsonStr=getIntent().getStringExtra("json");

        try {
            if (jsonStr!=null) {
                this.json=new JSONObject(jsonStr);
                tv_uid.setText(json.getString("global_id"));
                avatarUrl=json.getString("avatar_url");
                // The "nickname_alias" key must be present; if it is missing, get throws
                // JSONException and the rest of this block, including row visibility, is skipped.
                // A JSON null or "" alias falls back to "nickname", so alias "" with nickname
                // "Ann" shows "Ann".
                if (json.get("nickname_alias").equals(JSONObject.NULL) || TextUtils.isEmpty(json.getString("nickname_alias"))) {
                    nickName=json.getString("nickname");
                } else {
                    nickName=json.getString("nickname_alias");
                }



                rawNickName = json.getString("nickname");
                this.globalId=json.getString("global_id");
                // The two-letter country code is turned into a displayed country name by the
                // helper.
                tv_country.setText(SSHelper.getCountryName(json.getString("country_code")));

                if (json.getBoolean("is_official_validate")) {
                    tv_seller.setVisibility(View.VISIBLE);
                    tv_seller.setText("  认证卖家  ");
                } else {
                    tv_seller.setVisibility(View.GONE);
                }

                // Posting defers the load until the view has been laid out; the one bitmap fills
                // both the blurred background and the round avatar.
                iv_avantar_circle.post(new Runnable() {
                    @Override
                    public void run() {

                        Picasso.with(ProfileActivity.this).load(avatarUrl).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                BitmapDrawable bdrawable = new BitmapDrawable(bitmap);
                                iv_avatar.setBackground(bdrawable);
                                // The blur is computed from iv_avatar's content, so it must be
                                // redrawn after the new background is set.
                                blurringView.invalidate();
                                iv_avantar_circle.setImageDrawable(bdrawable);
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {

                            }
                        });



                    }
                });

                // Without "is_friend" only the live-show row is set, INVISIBLE for non-sellers so
                // it still takes space; the friend rows keep their layout defaults.
                if (!json.has("is_friend")) {
                    if (json.getBoolean("seller")==true) {
                        row_liveShow.setVisibility(View.VISIBLE);
                    } else {
                        row_liveShow.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // Friends get the more button, the send-message row and, for sellers, the
                    // live-show row; non-friends get the remark field and the friend-request row
                    // instead.
                    if (json.getBoolean("is_friend")==true) {
                        btn_more.setVisibility(View.VISIBLE);
                        if (json.getBoolean("seller")==true) {
                            row_liveShow.setVisibility(View.VISIBLE);
                        } else {
                            row_liveShow.setVisibility(View.GONE);
                        }

                        row_remark.setVisibility(View.GONE);
                        row_send_msg.setVisibility(View.VISIBLE);
                        row_send_friend_request.setVisibility(View.GONE);
                    } else {
                        btn_more.setVisibility(View.GONE);
                        row_liveShow.setVisibility(View.GONE);
                        row_remark.setVisibility(View.VISIBLE);
                        row_send_msg.setVisibility(View.GONE);
                        row_send_friend_request.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {

        }


    }

    @Override
    protected void onResume() {
        super.onResume();
      
       // Runs on every resume so the name labels match nickName.
       refresh();

    }

    void refresh(){
        tv_nickname.setText(nickName);
        // For example, alias "Boss" with nickname "Ann" shows "Boss" with "Ann" below it; with no
        // alias both are "Ann" and the second line is hidden.
        if (rawNickName!=null && !nickName.equals(rawNickName)) {
            tv_raw_nickname.setText(rawNickName);
            tv_raw_nickname.setVisibility(View.VISIBLE);
        } else {
            tv_raw_nickname.setVisibility(View.GONE);
        }
    }

    public void onBtnMoreClicked(View v) {
        Intent intent = new Intent(getApplicationContext(), ModifyALiasActivity.class);
        // Forwards the extra exactly as this screen received it.
        intent.putExtra("json", getIntent().getStringExtra("json"));
        // The editor's result comes back through onActivityResult, which updates nickName.
        startActivityForResult(intent, Constant.REQUEST_MODIFY_ALIAS);

    }

    public void onPersonalShowClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), PersonalShowActivity.class);
            // A missing "global_id" throws JSONException and the screen is not opened.
            intent.putExtra("global_id", json.getString("global_id"));
            intent.putExtra("nickname", nickName);
            startActivity(intent);
        } catch (JSONException e) {

        }

    }

    public void onSendFriendRequestClicked(View v) {
        // The remark comes from et_remark, which is shown only for non-friends.
        String remark=et_remark.getText().toString();
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("正在发送好友请求...");
        m_pDialog.show();

        AsyncHttpClient client = new MyAsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("target_global_id", globalId);
        rp.put("remark", remark);
        // The handler reacts to JSON object replies; the array overload does nothing, so the
        // dialog is not cancelled on that path.
        client.post("http://app.example/api/v3/friends.json", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                  // A reply with an "error" key keeps the user on this screen and shows the
                  // server's message.
                  if (response.has("error")) {
                      m_pDialog.cancel();
                      Toast.makeText(ProfileActivity.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                  } else {
                      m_pDialog.cancel();
                      // status "accept" means the request was approved at once
                      // (RESULT_AUTO_APPROVE); any other status means it waits for approval
                      // (RESULT_WAIT_APPROVE). Either way the caller receives the code when the
                      // activity finishes.
                      if (response.getString("status").equals("accept")) {
                          setResult(Constant.RESULT_AUTO_APPROVE);
                      } else {
                          setResult(Constant.RESULT_WAIT_APPROVE);
                      }
                      finish();
                  }
                } catch (JSONException e) {

                }


                Log.d(TAG, response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Posting to the main looper makes the dialog cancel and the toast run on the UI
                // thread whatever thread delivered the failure.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_pDialog.cancel();
                        Toast.makeText(ProfileActivity.this, "失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body is sent to the string overload, so both failure kinds
                // show the same toast.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_ALIAS_MODIFIED is handled, whatever the request code; the returned Intent
        // must carry a "nickname" extra.
        if (resultCode==Constant.RESULT_ALIAS_MODIFIED) {
            nickName=data.getExtras().getString("nickname");
            refresh();
        }
    }




    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, so drags and lifts never hide the
        // keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {

                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so the tap still reaches the view it hit after the
        // keyboard is hidden.
        return super.dispatchTouchEvent(ev);
    }

    // 判定是否需要隐藏
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // Bounds come from the view's window position plus its size; for an EditText at (40,
            // 300) sized 200 by 50, right is 240 and bottom is 350, so a tap at (100, 320) keeps
            // the keyboard and one at (100, 400) hides it.
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Strict comparisons mean a tap exactly on an edge counts as outside.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    // 获取InputMethodManager，隐藏软键盘
    private void hideKeyboard(IBinder token) {
        // A view that is not attached has no window token, and then nothing is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onSendMessageClicked(View v) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        // The chat screen receives the whole profile as a string under the same "json" key this
        // screen reads.
        intent.putExtra("json", json.toString());
        startActivity(intent);
    }

    public void onShareClicked(View v) {
        // A new share popup is built on each click, with its two WeChat buttons bound to the
        // friend and moment variants.
        shareView = new Share(ProfileActivity.this);
        shareView.setOnWxFriendClickedListener(new Share.OnWxFriendClickedListener() {
            @Override
            public void onWxFriendClicked() {
                shareGlobalId(false);
            }
        });
        shareView.setOnWxMomentClickedListener(new Share.OnWxMomentClickedListener() {
            @Override
            public void onWxMomentClicked() {
                shareGlobalId(true);

            }
        });
        shareView.show(v, ProfileActivity.this);
    }

    private void shareGlobalId(final boolean toMoment) {
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("准备分享...");
        m_pDialog.show();
        // The avatar is loaded again to serve as the share thumbnail; the dialog stays up until a
        // load callback cancels it.
        Picasso.with(this).load(avatarUrl).into(shareTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The body names the user and id, and the link carries the id as a query
                // parameter.
                String body = String.format("我是%s，我的店秀号是：%s，我在店秀等你", nickName,globalId);
                String title = "我在店秀做直播代购，快来跟我一起逛街吧";
                String url = String.format("http://app.example/mobile/users/shopping_shows?global_id=%s", globalId);

                IWXAPI api = WXAPIFactory.createWXAPI(ProfileActivity.this, "YOUR_WECHAT_APP_ID", false);

                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl =  url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                // Moment posts show only the title as description; chat shares use the body with
                // the name and id.
                msg.description = toMoment?title:body;

                BitmapFactory.Options options = new BitmapFactory.Options();

                // The helper builds the thumbnail bytes from the bitmap and is given options; the
                // logged width and height are whatever it leaves in them.
                msg.thumbData = SSHelper.getCompressedImageDataForWeiXin(bitmap, options);
                Log.d(TAG, String.format("fro weixin :width:%d,height:%d", options.outWidth, options.outHeight));


                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // The flag also picks the target: timeline for moments, a chat session otherwise.
                req.scene = toMoment?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;

                // The dialog is cancelled before the request is handed to WeChat, which may then
                // take the foreground.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_pDialog.cancel();

                    }
                });


                api.sendReq(req);


            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                // A failed avatar load only dismisses the dialog, so no share is sent.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_pDialog.cancel();

                    }
                });

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        });


    }

    private String buildTransaction(final String type) {
        // The transaction id is the type followed by the current millisecond count, so two calls
        // in different milliseconds differ; a null type gives the bare count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
