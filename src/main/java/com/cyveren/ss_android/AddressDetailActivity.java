/*
 * Edits or creates a shipping address that carries a front and a back ID-card photo. onCreate
 * fills the form from a "json" intent extra and loads both card images through Picasso targets
 * that keep a local copy on disk. Tapping a card opens an action sheet that leads to the camera or
 * the gallery, and onActivityResult records the image path for that side. The two path fields and
 * locationArray are the state shared by loading, picking and saving. onSaveClicked checks the
 * form, uploads the front image, then the back, and posts the address only once both asset ids
 * exist; every outcome closes the progress dialog.
 */
package com.cyveren.ss_android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.easemob.util.PathUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.model.LoginUser;
import com.cyveren.ss_android.utils.CommonUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressDetailActivity extends BaseActivity implements ActionSheet.ActionSheetListener {
    /**
     * Destination handed to the camera app for its output. It is null until selectPicFromCamera
     * runs or the saved state restores it, and the camera branches of onActivityResult read it.
     */
    private File cameraFile;

    private ImageView iv_id_front;
    private ImageView iv_id_back;
    private EditText et_name;
    private EditText et_phone;
    private EditText et_full_address;
    private TextView tv_district;
    private EditText et_zipcode;
    private EditText et_id_number;
    private Switch switch_default_address;

    /**
     * Local paths of the two card images, set by a camera result, a gallery pick or a Picasso
     * target. onSaveClicked requires each to be non-empty and to name an existing file.
     */
    private String id_back_file_path;
    private String id_front_file_path;
    /**
     * Holds state, city and region, in that order, and starts as three nulls. onSaveClicked checks
     * only index 0 before saving. A district result replaces the whole array.
     */
    private String[] locationArray = new String[3];
    /**
     * Set only from a district selection result; locationName is what tv_district shows
     * afterwards.
     */
    private String locationCode;
    private String locationName;

    /**
     * A positive value means an existing address is edited. It picks the update endpoint and adds
     * shipping_id to the request; 0 means a new address.
     */
    private int shippingId;

    /**
     * Remembers which card opened the action sheet, because onOtherButtonClick receives only the
     * button index.
     */
    private boolean isIdFrontClicked;

    /**
     * Created for each save and cancelled on every success and failure callback of that save.
     */
    ProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_detail);
        // The camera may outlive this screen, which the system then recreates before the result.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }

        // Used only when there is no "json" extra, since parsing that extra overwrites it with the
        // record's id.
        shippingId = getIntent().getIntExtra("shippingId", 0);

        this.iv_id_front = (ImageView) this.findViewById(R.id.iv_id_front);
        this.iv_id_back = (ImageView) this.findViewById(R.id.iv_id_back);
        this.tv_district = (TextView) this.findViewById(R.id.tv_district);
        this.et_name = (EditText) this.findViewById(R.id.et_name);
        this.et_phone = (EditText) this.findViewById(R.id.et_phone);
        this.et_zipcode = (EditText) this.findViewById(R.id.et_zipcode);
        this.et_full_address = (EditText) this.findViewById(R.id.et_full_address);
        this.et_id_number = (EditText) this.findViewById(R.id.et_id_number);
        this.switch_default_address = (Switch) this.findViewById(R.id.switch_default_address);

        // Each card view gets its height after the first layout, once its width is known. For
        // example, a width of 610 px gives 610 * 77 / 122 = 385 px. The listener removes itself so
        // that the setLayoutParams call does not run it again on the next layout.
        this.iv_id_front.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = iv_id_front.getWidth();
                ViewGroup.LayoutParams layoutParams = iv_id_front.getLayoutParams();
                layoutParams.height = (int) (width * 77.0 / 122.0);
                iv_id_front.setLayoutParams(layoutParams);
                iv_id_front.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        this.iv_id_back.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = iv_id_back.getWidth();
                ViewGroup.LayoutParams layoutParams = iv_id_back.getLayoutParams();
                layoutParams.height = (int) (width * 77.0 / 122.0);
                iv_id_back.setLayoutParams(layoutParams);
                iv_id_back.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Receives a bitmap from Picasso for the front card, shows it on the main thread, then
        // writes it to a new file under the image path. The file's path becomes
        // id_front_file_path, so saving uploads from disk whether the image came from the server
        // or the gallery.
        frontTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                final BitmapDrawable bdrawable = new BitmapDrawable(bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        iv_id_front.setImageDrawable(bdrawable);
                    }
                });

                try {
                    // The name joins the user's global id and the current milliseconds, so each
                    // load gets its own file; mkdirs creates the folder on first use.
                    File file = new File(PathUtil.getInstance().getImagePath(), LoginUser.getCurrentUser().getGlobalID() + System.currentTimeMillis() + ".jpg");
                    file.getParentFile().mkdirs();
                    FileOutputStream fOut = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    // Assigned only after the write completes. On an IOException the field keeps
                    // its earlier value.
                    id_front_file_path = file.getAbsolutePath();
                } catch (IOException e) {

                }
            }

            // On a failed load the image and id_front_file_path keep their previous values.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Same as frontTarget but for the back card, writing id_back_file_path. After the write it
        // also loads the copy from disk into iv_id_back.
        backTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                final BitmapDrawable bdrawable = new BitmapDrawable(bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        iv_id_back.setImageDrawable(bdrawable);
                    }
                });

                try {
                    File file = new File(PathUtil.getInstance().getImagePath(), LoginUser.getCurrentUser().getGlobalID() + System.currentTimeMillis() + ".jpg");
                    file.getParentFile().mkdirs();
                    FileOutputStream fOut = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    id_back_file_path = file.getAbsolutePath();
                    Picasso.with(AddressDetailActivity.this).load(new File(id_back_file_path)).into(iv_id_back);
                } catch (IOException e) {

                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // A "json" extra means an existing address is edited. getString and getInt throw when a
        // key is missing, and every field after that key stays unfilled, so the order of these
        // reads decides what still shows.
        String jsonStr = this.getIntent().getStringExtra("json");
        if (jsonStr != null) {
            JSONObject json;
            try {
                json = new JSONObject(jsonStr);
                this.shippingId = json.getInt("id");
                this.locationArray[0] = json.getString("state");
                this.locationArray[1] = json.getString("city");
                this.locationArray[2] = json.getString("region");
                // The three parts are joined with no separator, so "A", "B" and "C" display as
                // "ABC".
                this.tv_district.setText(String.format("%s%s%s", this.locationArray[0], this.locationArray[1], this.locationArray[2]));
                this.et_full_address.setText(json.getString("address"));
                this.et_id_number.setText(json.getString("id_card_no"));
                this.et_zipcode.setText(json.getString("zip_code"));
                this.et_phone.setText(json.getString("mobile"));
                this.et_name.setText(json.getString("name"));
                this.switch_default_address.setChecked(json.getBoolean("default"));
                // The images go into the targets rather than straight into the views, so the saved
                // paths end up pointing at local copies, which onSaveClicked requires.
                Picasso.with(this).load(json.getString("id_card_front_url")).into(frontTarget);
                Picasso.with(this).load(json.getString("id_card_back_url")).into(backTarget);
            } catch (JSONException e) {

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // txTitle is inherited from BaseActivity.
        this.txTitle.setText("地址");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate, so the camera's result can still find its file after
        // the activity is recreated.
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when an EditText has focus and the touch falls outside its window
     * rectangle. The comparisons are strict, so a touch exactly on an edge counts as outside.
     * Example: left 20 and width 100 give x = 50 false, x = 130 true; no focus or a non-EditText
     * focus gives false.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();

            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        // A null token, as from a view not attached to a window, skips the call.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 从相机获取图片
     */
    public void selectPicFromCamera(boolean isFront) {
        // Without external storage it shows a toast and returns, starting no activity and leaving
        // cameraFile unchanged.
        if (!CommonUtils.isExistSdcard()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
            return;
        }

        // The file is kept in cameraFile, and in the saved state, because the camera writes to it
        // out of process, and onActivityResult takes its path for the camera's request codes.
        cameraFile = new File(PathUtil.getInstance().getImagePath(), LoginUser.getCurrentUser().getGlobalID() + System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        // onActivityResult tells the front and back image apart by the request code.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), isFront ? Constant.REQUEST_CAMERA_ID_F : Constant.REQUEST_CAMERA_ID_B);
    }

    /**
     * 从图库获取图片
     */
    public void selectPicFromLocal(boolean isFront) {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, isFront ? Constant.REQUEST_LOCAL_ID_F : Constant.REQUEST_LOCAL_ID_B);
    }

    public void onIDPicClicked(View view) {
        // Any view other than iv_id_front is taken as the back card.
        if (view.getId() == R.id.iv_id_front)
            isIdFrontClicked = true;
        else
            isIdFrontClicked = false;

        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从相册中选择")
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Index 0 is the first other button (camera) and 1 the second (gallery). Cancel does not
        // arrive here, and other indices do nothing.
        if (isIdFrontClicked && index == 0)
            selectPicFromCamera(true);
        else if (!isIdFrontClicked && index == 0)
            selectPicFromCamera(false);
        else if (isIdFrontClicked && index == 1)
            selectPicFromLocal(true);
        else if (!isIdFrontClicked && index == 1)
            selectPicFromLocal(false);
    }

    /**
     * Held in fields so the targets stay reachable while Picasso loads, since Picasso keeps only a
     * weak reference to a Target.
     */
    Target frontTarget;
    Target backTarget;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results reach the image branches; a cancelled camera or picker leaves
        // paths and images unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constant.REQUEST_CAMERA_ID_F) {
                // The stored path is the full camera file. The compressed bytes below, bounded by
                // the 800 by 800 arguments, are used only for the preview.
                id_front_file_path = cameraFile.getAbsolutePath();

                BitmapFactory.Options option = new BitmapFactory.Options();
                byte[] img_data = SSHelper.getCompressImageData(id_front_file_path, 800, 800, option);
                // Decoding the bytes from SSHelper gives the preview bitmap; the file on disk is
                // left as the camera wrote it.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(img_data, 0, img_data.length);
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iv_id_front.setImageDrawable(bitmapDrawable);
                    }
                });


            } else if (requestCode == Constant.REQUEST_CAMERA_ID_B) {
                // Same as the front camera branch, writing id_back_file_path and the back preview.
                id_back_file_path = cameraFile.getAbsolutePath();

                BitmapFactory.Options optionBack = new BitmapFactory.Options();
                byte[] back_img_data = SSHelper.getCompressImageData(id_back_file_path, 800, 800, optionBack);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(back_img_data, 0, back_img_data.length);
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iv_id_back.setImageDrawable(bitmapDrawable);
                    }
                });
            } else if (requestCode == Constant.REQUEST_LOCAL_ID_F || requestCode == Constant.REQUEST_LOCAL_ID_B) {
                // 从相册选择图片
                Uri selectedImage = data.getData();
                // 从图库中选择图片
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // The DATA column maps the picked content URI to a file path. When the query gives
                // no cursor, the URI's own path is used as the file path instead. A provider with
                // no row or no file path gives null: the picture is then loaded from the URI
                // itself, and the target writes the local copy that becomes the path.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,
                        null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // Null when the cursor has no row or lacks the DATA column.
                    String path = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    // A known file path is loaded from disk; otherwise the content URI itself is
                    // given to Picasso.
                    RequestCreator picture = path != null ? Picasso.with(this).load(new File(path)) : Picasso.with(this).load(selectedImage);
                    if (requestCode == Constant.REQUEST_LOCAL_ID_F) {
                        // This path may be null. When the load succeeds, frontTarget replaces it
                        // with its local copy either way.
                        id_front_file_path = path;
                        picture.into(frontTarget);
                    } else {
                        id_back_file_path = path;
                        picture.into(backTarget);
                    }
                } else {
                    if (requestCode == Constant.REQUEST_LOCAL_ID_F) {
                        // With no cursor, the URI's path is used as a file path and loaded from
                        // disk through the same target.
                        id_front_file_path = selectedImage.getPath();
                        Picasso.with(this).load(new File(id_front_file_path)).into(frontTarget);
                    } else {
                        id_back_file_path = selectedImage.getPath();
                        Picasso.with(this).load(new File(id_back_file_path)).into(backTarget);
                    }
                }
            }
        }

        // This is checked apart from requestCode: any result with this code is read as a district
        // choice, and the returned array replaces locationArray, including its length.
        if (resultCode == Constant.RESULT_DISTRICT_SELECTION_COMPLETE) {
            // The extras must carry locationName, locationCode and locationArray; a missing array
            // leaves locationArray null.
            Bundle bundle = data.getExtras();
            this.locationName = bundle.getString("locationName");
            this.locationCode = bundle.getString("locationCode");
            this.locationArray = bundle.getStringArray("locationArray");
            this.tv_district.setText(locationName);
        }
    }

    public void onDistrictSelectionClicked(View view) {
        // The chosen district comes back through onActivityResult under
        // RESULT_DISTRICT_SELECTION_COMPLETE.
        Intent intent = new Intent(this, DistrictActivity.class);
        startActivityForResult(intent, Constant.REQUEST_DISTRICT_SELECTION);
    }

    public void onSaveClicked(View view) {
        // The endpoint depends only on shippingId: update when positive, create otherwise.
        String api_url;
        if (this.shippingId > 0)
            api_url = "https://app.example/api/v3/shippings/update.json";
        else
            api_url = "https://app.example/api/v3/shippings.json";

        // Checks run in order: name, phone, ID number, address, district, front image, back image.
        // The first failure shows a toast and returns before any dialog or upload. The zip code is
        // optional.
        final String name = et_name.getText().toString();
        if (SSHelper.StringIsEmptyOrNull(name)) {
            Toast.makeText(this, "请填写收货人姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        final String phone = et_phone.getText().toString();
        if (SSHelper.StringIsEmptyOrNull(phone)) {
            Toast.makeText(this, "请填写收货人手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        final String zipcode = et_zipcode.getText().toString();
        final String idNumber = et_id_number.getText().toString();
        if (SSHelper.StringIsEmptyOrNull(idNumber)) {
            Toast.makeText(this, "请填写收货人身份证号", Toast.LENGTH_SHORT).show();
            return;
        }
        final String fullAddress = et_full_address.getText().toString();
        if (SSHelper.StringIsEmptyOrNull(fullAddress)) {
            Toast.makeText(this, "请填写收货人详细地址", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first entry (state) is checked; city and region are sent as they stand.
        if (SSHelper.StringIsEmptyOrNull(this.locationArray[0])) {
            Toast.makeText(this, "请选择收货人地区", Toast.LENGTH_SHORT).show();
            return;
        }

        if (SSHelper.StringIsEmptyOrNull(id_front_file_path)) {
            Toast.makeText(this, "请选择身份证正面照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // A path alone is not enough: the file must exist on disk, as the upload reads from it.
        File id_front_file = new File(id_front_file_path);
        if (!id_front_file.exists()) {
            Toast.makeText(this, "请选择身份证正面照片", Toast.LENGTH_SHORT).show();
            return;
        }

        if (SSHelper.StringIsEmptyOrNull(id_back_file_path)) {
            Toast.makeText(this, "请选择身份证背面照片", Toast.LENGTH_SHORT).show();
            return;
        }
        File id_back_file = new File(id_back_file_path);
        if (!id_back_file.exists()) {
            Toast.makeText(this, "请选择身份证背面照片", Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown only after every check passes; each callback below cancels it.
        m_pDialog = new ProgressDialog(AddressDetailActivity.this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("正在保存收货地址");
        m_pDialog.show();

        // options is passed to the compress helper, and its outWidth and outHeight are then read
        // as the image size for the upload.
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] front_img_data = SSHelper.getCompressImageData(id_front_file_path, 800, 800, options);
        final String api_url_final = api_url;
        // The calls are chained: the back image is compressed and uploaded only after the front
        // upload succeeds, and the address is posted only after both, so both asset ids are known.
        SSHelper.UploadToQiniu(front_img_data, "jpg", options.outWidth, options.outHeight, front_img_data.length, 0, new SSHelper.QiniuUploadCallBack() {
            @Override
            public void onSuccess(int assetId, String url) {
                final int idFrontAssetId = assetId;
                BitmapFactory.Options optionBack = new BitmapFactory.Options();
                // Read when the callback runs, so a back image picked while the front upload is
                // running is the one sent.
                byte[] back_img_data = SSHelper.getCompressImageData(id_back_file_path, 800, 800, optionBack);
                SSHelper.UploadToQiniu(back_img_data, "jpg", optionBack.outWidth, optionBack.outHeight, back_img_data.length, 0, new SSHelper.QiniuUploadCallBack() {
                    @Override
                    public void onSuccess(int assetId, String url) {
                        int idBackAssetId = assetId;
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams rp = new RequestParams();
                        // shipping_id goes only with an update; a create request leaves it out.
                        if (shippingId > 0)
                            rp.put("shipping_id", shippingId);
                        rp.put("state", locationArray[0]);
                        rp.put("city", locationArray[1]);
                        rp.put("region", locationArray[2]);
                        rp.put("address", fullAddress);
                        rp.put("mobile", phone);
                        rp.put("name", name);
                        // An empty zip code is left out of the request rather than sent as an
                        // empty value.
                        if (!SSHelper.StringIsEmptyOrNull(zipcode))
                            rp.put("zip_code", zipcode);

                        rp.put("id_card_no", idNumber);
                        rp.put("id_card_front", idFrontAssetId);
                        rp.put("id_card_back", idBackAssetId);
                        // The default flag is sent as the strings "YES" or "NO".
                        rp.put("default", switch_default_address.isChecked() ? "YES" : "NO");
                        // Every post carries the current user's token after "Basic " in the
                        // Authorization header.
                        client.addHeader("Authorization", "Basic " + LoginUser.getCurrentUser().getToken());
                        client.post(api_url_final, rp, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // The dialog and finish are posted to the main looper so the UI
                                // changes happen on the main thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_pDialog.cancel();
                                        // This result code tells the caller that the address was
                                        // saved.
                                        setResult(Constant.RESULT_SHOPPING_LIST_UPDATED);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String
                                    responseString, Throwable throwable) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_pDialog.cancel();
                                        Toast.makeText(AddressDetailActivity.this, "保存收货地址失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // Hands the JSON error to the string overload so both failure
                                // forms share one path; a null errorResponse becomes the string
                                // "null".
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String err) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                m_pDialog.cancel();
                                Toast.makeText(AddressDetailActivity.this, "上传身份证失败，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                // A failed front upload stops the chain: the back image is never compressed or
                // uploaded.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        m_pDialog.cancel();
                        Toast.makeText(AddressDetailActivity.this, "上传身份证失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
