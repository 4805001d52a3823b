package com.cyveren.ss_android.applib.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.util.DateUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;
import com.cyveren.ss_android.model.LoginUser;
import com.cyveren.ss_android.model.Setting;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared helpers: strings, image compression, uploads, names and logout.
 */
public class SSHelper {

    private static final String UPLOAD_TOKEN_URL = "https://app.storefront.example/api/v3/assets/upload_token.json";
    private static final String UPLOAD_URL = "http://upload.vendor.example/upload";

    /** Dial codes of the countries the users come from. */
    private static final Map<String, String> COUNTRIES = new HashMap<String, String>();
    static {
        COUNTRIES.put("86", "中国");
        COUNTRIES.put("852", "香港");
        COUNTRIES.put("853", "澳门");
        COUNTRIES.put("886", "台湾");
        COUNTRIES.put("1", "美国");
        COUNTRIES.put("44", "英国");
        COUNTRIES.put("61", "澳大利亚");
        COUNTRIES.put("81", "日本");
        COUNTRIES.put("82", "韩国");
    }

    /** The friends the contacts list loaded last, by global id. */
    private static Map<String, JSONObject> friends = new HashMap<String, JSONObject>();

    public interface QiniuUploadCallBack {
        void onSuccess(int assetId, String url);

        void onFailure(String err);
    }

    public static boolean StringIsEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * JPEG bytes of the image at path, scaled down to fit maxWidth by maxHeight. options holds the
     * result's width and height afterwards.
     */
    public static byte[] getCompressImageData(String path, int maxWidth, int maxHeight, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return compress(BitmapFactory.decodeFile(path, options), maxWidth, maxHeight, options);
    }

    /**
     * A thumbnail small enough for a share request (at most 120 by 120).
     */
    public static byte[] getCompressedImageDataForWeiXin(Bitmap bitmap, BitmapFactory.Options options) {
        return compress(bitmap, 120, 120, options);
    }

    private static byte[] compress(Bitmap bitmap, int maxWidth, int maxHeight, BitmapFactory.Options options) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        options.outWidth = bitmap.getWidth();
        options.outHeight = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Asks the app's server for an upload token, then sends the bytes with it to the upload host.
     * The asset id and url that come back go to onSuccess; any failure to onFailure.
     */
    public static void UploadToQiniu(final byte[] data, final String ext, final int width, final int height,
                                     final int size, final int duration, final QiniuUploadCallBack callBack) {
        final RequestParams rp = new RequestParams();
        rp.put("ext", ext);
        rp.put("width", width);
        rp.put("height", height);
        rp.put("size", size);
        rp.put("duration", duration);
        new MyAsyncHttpClient().post(UPLOAD_TOKEN_URL, rp, new UploadStep(callBack) {
            @Override
            void onAnswer(JSONObject response) throws JSONException {
                rp.put("token", response.getString("token"));
                rp.put("file", new ByteArrayInputStream(data), "upload." + ext);
                new MyAsyncHttpClient(false).post(UPLOAD_URL, rp, new UploadStep(callBack) {
                    @Override
                    void onAnswer(JSONObject response) throws JSONException {
                        callBack.onSuccess(response.getInt("asset_id"), response.getString("url"));
                    }
                });
            }
        });
    }

    private abstract static class UploadStep extends JsonHttpResponseHandler {
        private final QiniuUploadCallBack callBack;

        UploadStep(QiniuUploadCallBack callBack) {
            this.callBack = callBack;
        }

        abstract void onAnswer(JSONObject response) throws JSONException;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                onAnswer(response);
            } catch (JSONException e) {
                callBack.onFailure(e.getMessage());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            callBack.onFailure(errorResponse != null ? errorResponse.toString() : String.valueOf(throwable));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            callBack.onFailure(responseString);
        }
    }

    /**
     * The country's name for a dial code; the code itself when unknown.
     */
    public static String getCountryName(String countryCode) {
        String name = COUNTRIES.get(countryCode);
        return name != null ? name : countryCode;
    }

    public static String getTimestampString(Date date) {
        return DateUtils.getTimestampString(date);
    }

    public static void setFriends(List<JSONObject> list) {
        friends.clear();
        for (JSONObject friend : list) {
            friends.put(friend.optString("global_id"), friend);
        }
    }

    /**
     * The friend's json from the contacts list last loaded; null when unknown.
     */
    public static JSONObject getFriend(String globalId) {
        return friends.get(globalId);
    }

    /**
     * The alias when one is set, else the nickname.
     */
    public static String getDisplayName(JSONObject user) {
        String alias = user.isNull("nickname_alias") ? "" : user.optString("nickname_alias");
        return TextUtils.isEmpty(alias) ? user.optString("nickname") : alias;
    }

    /**
     * Alias or nickname and avatar of a known friend; the global id and no avatar when the friend is unknown.
     */
    public static void showFriendNickNameAndAvatar(Context context, String globalId, TextView textView, ImageView imageView) {
        JSONObject friend = friends.get(globalId);
        if (friend == null) {
            textView.setText(globalId);
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        textView.setText(getDisplayName(friend));
        Picasso.with(context).load(friend.optString("avatar_url")).into(imageView);
    }

    /**
     * Clears the stored login and settings, before the sign-in screen opens.
     */
    public static void prepareLogout(Context context) {
        LoginUser.clear(context);
        Setting.clear(context);
        friends.clear();
    }
}
