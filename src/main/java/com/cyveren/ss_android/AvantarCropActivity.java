/*
 * Lets the user crop an image, given as a URI string in the "file" extra, to a fixed-ratio oval.
 * On confirm a worker thread saves the crop as a JPEG in the app's image folder. Then it returns
 * that file's path in the "file" extra with RESULT_IMAGE_CROPPED and closes. A spinner dialog
 * covers the work and is dismissed on success or failure.
 */
package com.cyveren.ss_android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.easemob.util.PathUtil;
import com.cyveren.ss_android.model.LoginUser;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvantarCropActivity extends BaseActivity {
    /**
     * Its crop shape and fixed aspect ratio are set once in onCreate.
     */
    private CropImageView cropImageView;
    private String imagePath;
    private String croppedImagePath;
    private Bitmap croppedImage;
    ProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avantar_crop);

        imagePath = getIntent().getStringExtra("file");
        Uri uri = Uri.parse(imagePath);
        cropImageView = (CropImageView)findViewById(R.id.CropImageView);
        cropImageView.setCropShape(CropImageView.CropShape.OVAL);
        cropImageView.setImageUri(uri);
        cropImageView.setFixedAspectRatio(true);
    }

    public void onConfirmClicked(View v) {
        // A new dialog is made on each tap; the worker thread cancels it through the main looper.
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("正在裁剪");
        m_pDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    croppedImage = cropImageView.getCroppedImage();
                    // The name joins the current user's global id and the current time in ms, so
                    // each crop gets its own file.
                    File savedFile = new File(PathUtil.getInstance().getImagePath(), LoginUser.getCurrentUser().getGlobalID() + System.currentTimeMillis() + ".jpg");
                    // Creates the image folder if it is not there yet, before the stream opens the
                    // file.
                    savedFile.getParentFile().mkdirs();
                    FileOutputStream fOut = new FileOutputStream(savedFile);
                    // JPEG at quality 85, written straight to the file stream.
                    croppedImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    fOut.flush();
                    fOut.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            m_pDialog.cancel();
                        }
                    });
                    croppedImagePath = savedFile.getAbsolutePath();
                    Intent data = new Intent();
                    data.putExtra("file", croppedImagePath);
                    // The caller reads the path from the "file" extra when the result code is
                    // RESULT_IMAGE_CROPPED.
                    AvantarCropActivity.this.setResult(Constant.RESULT_IMAGE_CROPPED, data);
                    AvantarCropActivity.this.finish();
                } catch (IOException e) {
                    // The crop could not be written: the screen stays open for another try.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            m_pDialog.cancel();
                            Toast.makeText(AvantarCropActivity.this, "裁剪失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
