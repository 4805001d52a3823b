/*
 * Drives the basic settings screen of seed user 13800000001 through the running app: picking,
 * cropping and uploading an avatar, then changing the nickname. Each path includes its failure
 * cases and checks the stub server's records and files and the stored login.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.ss_android.model.LoginUser;
import com.easemob.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BasicSettingActivityTest extends AppTestBase {

    /**
     * Reaches the screen as a user would: the main screen, then the me tab, then the avatar on it.
     */
    private BasicSettingActivity open() throws Exception {
        MainActivity main = openMainScreen("13800000001");
        main.findViewById(R.id.btn_tab_me).performClick();
        main.findViewById(R.id.iv_setting_avantar_circle).performClick();
        return next(BasicSettingActivity.class);
    }

    /**
     * The avatar's pixel width tells the seed image (64) from the cropped one (60); it is 0 while
     * nothing is shown.
     */
    private static int shownWidth(Activity a) {
        Drawable d = ((ImageView) a.findViewById(R.id.iv_avatar)).getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    /** The screen's last button, which has no id. */
    private static View lastButton(View inside) {
        // Goes from the content view to its single layout child, then takes that layout's last
        // child.
        ViewGroup root = (ViewGroup) inside.getRootView().findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void aPickedImageIsCroppedToASquareUploadedAndSetAsTheAvatar() throws Exception {
        BasicSettingActivity basic = open();
        assertEquals("小明", ((TextView) basic.findViewById(R.id.tv_nickname)).getText().toString());
        waitUntil("the seed avatar", () -> shownWidth(basic) == 64);

        basic.findViewById(R.id.row_avatar).performClick();
        Intent pick = nextIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(basic).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled pick opens nothing", shadowOf(basic).getNextStartedActivity());

        File png = new File(basic.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 90 by 60 picture, so the square crop below must come out 60 by 60.
            Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(png);
        shadowOf(basic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AvantarCropActivity crop = next(AvantarCropActivity.class);
        assertEquals(uri.toString(), crop.getIntent().getStringExtra("file"));
        // A cancelled crop result reaches the settings screen and uploads nothing, as the single
        // stored file at the end shows; the crop screen stays usable below.
        shadowOf(basic).receiveResult(crop.getIntent(), Activity.RESULT_CANCELED, null);

        // storage that takes no file: the crop says so, and the screen stays for another try
        File images = PathUtil.getInstance().getImagePath();
        for (File f : images.listFiles()) f.delete();
        // A plain file now sits where the image folder was, so the cropped image cannot be written
        // there.
        assertTrue(images.delete() && images.createNewFile());
        lastButton(crop.findViewById(R.id.CropImageView)).performClick();
        waitUntil("the failure", () -> "裁剪失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the latest dialog is closed and the crop screen has not finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || crop.isFinishing());
        images.delete();
        lastButton(crop.findViewById(R.id.CropImageView)).performClick();
        waitUntil("the crop to finish", crop::isFinishing);
        assertEquals(Constant.RESULT_IMAGE_CROPPED, shadowOf(crop).getResultCode());
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("file"), o);
        assertEquals("image/jpeg", o.outMimeType);
        // The shorter side, 60, sets the square, so 90 by 60 becomes 60 by 60, saved as JPEG.
        assertEquals(60, o.outWidth);
        assertEquals(60, o.outHeight);

        returnResult(basic, crop);
        waitUntil("the new avatar shown", () -> shownWidth(basic) == 60);
        String url = LoginUser.load(basic).getAvatarUrl();
        assertEquals(url, find("users", "global_id", 10001).getString("avatar_url"));
        // The server stores uploads under the last segment of their url.
        byte[] uploaded = server.files.get(url.substring(url.lastIndexOf('/') + 1));
        assertEquals(60, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());

        // With a token the stub rejects, no second file reaches the upload host.
        LoginUser.getCurrentUser().setToken("expired");
        returnResult(basic, crop);
        waitUntil("the failure", () -> "上传头像失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.files.size());
    }

    @Test
    public void theNicknameIsRefusedWhenEmptyThenSavedOnTheServerAndTheDevice() throws Exception {
        open().findViewById(R.id.row_nickname).performClick();
        ModifyNickNameActivity modify = next(ModifyNickNameActivity.class);
        EditText name = (EditText) modify.findViewById(R.id.et_nick_name);
        assertEquals("小明", name.getHint().toString());
        View save = lastButton(name);
        name.setText("  ");
        save.performClick();
        // Blank input is refused with a toast before any request.
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());

        LoginUser.getCurrentUser().setToken("expired");
        name.setText(" 大明 ");
        save.performClick();
        waitUntil("the failure", () -> "修改昵称失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(modify.isFinishing());
        // Clearing toasts keeps the next wait from matching the earlier, identical toast.
        ShadowToast.reset();
        // The stub now reports failures in a JSON body, which must also show the toast and keep
        // the screen.
        server.jsonErrors = true;
        save.performClick();
        waitUntil("the failure told in JSON", () -> "修改昵称失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || modify.isFinishing());

        // The seed user's own token again, so the save goes through.
        LoginUser.getCurrentUser().setToken("token-10001");
        save.performClick();
        waitUntil("the nickname saved", modify::isFinishing);
        // The spaces around the name are trimmed before it reaches the server and the stored
        // login.
        assertEquals("大明", find("users", "global_id", 10001).getString("nickname"));
        assertEquals("大明", LoginUser.load(modify).getNickname());
    }
}
