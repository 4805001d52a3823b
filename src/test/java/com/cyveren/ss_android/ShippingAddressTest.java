/*
 * Drives the shipping-address screens through the app's UI against the in-memory server data in
 * server.db and checks what reaches that data. openList goes from the main screen's profile tab to
 * the address list. tap, save and rows click views by their text and wait for list rows. image
 * writes solid-colour PNGs that act as camera or gallery photos, and assertUploaded decodes the
 * file the server stored for an asset to compare its width and colour. The Media provider serves
 * as the media store and as a gallery provider. The tests share the main looper, the latest toast
 * and server.db, so each step waits for the previous one's effect before it asserts.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShippingAddressTest extends AppTestBase {

    /** The device's media scanner as far as a camera intent for an app of target 23 needs it (Android 11+
     * turns its file:// output into a scanned Uri): the file's own Uri back. Also a gallery whose
     * pictures, files in the cache folder, have no file path (a null DATA column). */
    public static class Media extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row in which every requested column is null, so a lookup of the picture's
         * file path gets null. A projection is required, since p.length is read.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[p.length]);
            return c;
        }
        /**
         * Writes are not supported: these return null or zero and change nothing.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The profile tab's views exist only after the tab is clicked, so the address cell is waited
     * for before it is clicked. The list screen started by that click is returned.
     */
    private AddressListActivity openList() throws Exception {
        MainActivity main = openMainScreen("13800000001");
        main.findViewById(R.id.btn_tab_me).performClick();
        waitUntil("the profile tab", () -> main.findViewById(R.id.adressCell) != null);
        main.findViewById(R.id.adressCell).performClick();
        return next(AddressListActivity.class);
    }

    /**
     * Both counts are checked because tests read rows through getChildAt, which only sees rows
     * already laid out; an adapter count alone could pass too early.
     */
    private static ListView rows(Activity a, int n) throws Exception {
        ListView list = a.findViewById(R.id.list);
        waitUntil(n + " rows", () -> list.getCount() == n && list.getChildCount() == n);
        return list;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks the (last) view showing that text, such as an action sheet's button. */
    private static void tap(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }

    /**
     * The validation toasts appear during the click itself, so the toast is read without waiting.
     */
    private static void save(Activity a, String toast) {
        tap(a, "保存");
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The width is what assertUploaded later checks; the height is always 40.
     */
    private static void image(File f, int w, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The picture uploaded as that asset, checked by width and colour (0: any). */
    private void assertUploaded(Object assetId, int w, int color) throws Exception {
        // The stored file is keyed by the last path segment of the asset's URL, so a URL ending in
        // /x.png looks up x.png.
        String url = find("assets", "id", assetId).getString("url");
        byte[] bytes = server.files.get(url.substring(url.lastIndexOf('/') + 1));
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(w, b.getWidth());
        // Only red and blue at pixel (5,5) are compared, with a summed difference under 20 allowed
        // for re-encoding. A GREEN picture therefore passes while its red and blue stay near 0.
        int p = b.getPixel(5, 5);
        assertTrue(color == 0 || Math.abs(Color.red(color) - Color.red(p)) + Math.abs(Color.blue(color) - Color.blue(p)) < 20);
    }

    @Test
    public void theListShowsRefreshesOpensAndDeletesAddresses() throws Exception {
        AddressListActivity list = openList();
        // The one seeded address is shown with its default label and with province, city, district
        // and street joined into one line.
        View row = rows(list, 1).getChildAt(0);
        assertEquals("小明", text(row, R.id.tv_name));
        assertEquals("13800000001", text(row, R.id.tv_tel));
        assertEquals("默认地址", text(row, R.id.tv_default_address));
        assertEquals("上海市上海市浦东新区世纪大道100号", text(row, R.id.tv_address));

        ListView lv = list.findViewById(R.id.list);
        // Opening a row passes that address's record as JSON in the "json" extra; adding a new one
        // passes no such extra.
        lv.performItemClick(row, 0, 0);
        Intent open = nextIntent();
        assertEquals(AddressDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("200120", new JSONObject(open.getStringExtra("json")).getString("zip_code"));
        tap(list, "新增收货地址");
        open = nextIntent();
        assertEquals(AddressDetailActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("json"));

        // The round trip through toString copies record 1, so changing id, name and default on the
        // copy leaves the original as it is.
        server.db.getJSONArray("shippings").put(new JSONObject(find("shippings", "id", 1).toString())
                .put("id", 2).put("name", "Bob").put("default", false));
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_layout);
        // The refresh is fired through SwipeRefreshLayout's private listener field, as a pull
        // gesture would fire it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // the list view is told of each change of its rows: none while they reload, then the reply's
        assertEquals(0, lv.getCount());
        // Runs whatever was posted, then waits up to 15 s for the reply to queue new work on the
        // main looper; the loop ends as soon as the looper is no longer idle.
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(lv.getCount(), lv.getAdapter().getCount());
        // The added address is not the default, so its row shows an empty default label.
        assertEquals("", text(rows(list, 2).getChildAt(1), R.id.tv_default_address));

        // The long press is sent straight to the listener; the sheet it opens offers 删除.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        tap(list, "删除");
        waitUntil("the deletion", () -> server.db.optJSONArray("shippings").length() == 1);
        assertEquals("小明", text(rows(list, 1).getChildAt(0), R.id.tv_name));
        assertNotNull(find("shippings", "id", 1));
    }

    @Test
    public void aNewAddressChecksEachFieldPicksADistrictAndUploadsBothPhotos() throws Exception {
        tap(openList(), "新增收货地址");
        AddressDetailActivity d = next(AddressDetailActivity.class);
        int[] fields = {R.id.et_name, R.id.et_phone, R.id.et_id_number, R.id.et_full_address};
        String[] values = {"王五", "13900000009", "440301199202023456", "科技园1号"};
        String[] toasts = {"请填写收货人姓名", "请填写收货人手机号码", "请填写收货人身份证号", "请填写收货人详细地址"};
        // Each save with field i still blank gives that field's toast, and only then is the field
        // filled. This proves the order of the checks: name, phone, ID number, then street
        // address.
        for (int i = 0; i < 4; i++) {
            save(d, toasts[i]);
            ((EditText) d.findViewById(fields[i])).setText(values[i]);
        }
        save(d, "请选择收货人地区");

        TextView district = d.findViewById(R.id.tv_district);
        ((View) district.getParent()).performClick();
        DistrictActivity province = next(DistrictActivity.class);
        rows(province, 3).performItemClick(null, 0, 0);
        DistrictActivity city = next(DistrictActivity.class);
        rows(city, 2).performItemClick(null, 0, 0);
        // Closing the third level without a choice must return to the city level, not end the
        // whole picker.
        DistrictActivity last = next(DistrictActivity.class);
        last.finish();
        returnResult(city, last);
        assertFalse("back leaves the city level open", city.isFinishing());
        rows(city, 2).performItemClick(null, 0, 0);
        last = next(DistrictActivity.class);
        rows(last, 3).performItemClick(null, 0, 0);
        // The result passes up one level at a time, district to city to province to the detail
        // screen, which joins all three names.
        returnResult(city, last);
        returnResult(province, city);
        returnResult(d, province);
        assertEquals("广东省深圳市南山区", district.getText().toString());
        save(d, "请选择身份证正面照片");

        // Without mounted external storage, choosing the camera only shows a toast.
        d.findViewById(R.id.iv_id_front).performClick();
        tap(d, "拍照");
        assertEquals(d.getString(R.string.sd_card_does_not_exist), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers Media as the media store, so the camera's output Uri can be resolved.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        d.findViewById(R.id.iv_id_front).performClick();
        tap(d, "拍照");
        Intent camera = nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 60-wide red picture where the capture intent asked for its output, as a camera
        // would.
        image(new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()), 60, Color.RED);
        // the system may recreate the screen while the camera is open
        Bundle state = new Bundle();
        // The recreated screen gets only the saved state, so showing the front photo proves the
        // output path survived in that state. The original screen then gets the same result so the
        // test can continue on it.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(d, state);
        AddressDetailActivity recreated = Robolectric.buildActivity(AddressDetailActivity.class, d.getIntent()).setup(state).get();
        shadowOf(recreated).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) recreated.findViewById(R.id.iv_id_front)).getDrawable());
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
        // With the front photo set, the back photo is the next field checked.
        save(d, "请选择身份证背面照片");

        d.findViewById(R.id.iv_id_back).performClick();
        tap(d, "从相册中选择");
        Intent gallery = nextIntent();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(d.getCacheDir(), "picked.png");
        image(picked, 50, Color.BLUE);
        shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The photo appears after the result, not during it, so the test waits for it.
        waitUntil("the back photo", () -> ((ImageView) d.findViewById(R.id.iv_id_back)).getDrawable() != null);
        // a gallery that gives no file path: the picture is read from its Uri
        Robolectric.setupContentProvider(Media.class, "gallery");
        image(new File(d.getCacheDir(), "green.png"), 45, Color.GREEN);
        d.findViewById(R.id.iv_id_back).performClick();
        tap(d, "从相册中选择");
        shadowOf(d).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/green.png")));
        // The 45-wide picture must replace the 50-wide one picked before.
        waitUntil("the gallery's photo", () -> ((ImageView) d.findViewById(R.id.iv_id_back)).getDrawable().getIntrinsicWidth() == 45);

        ((Switch) d.findViewById(R.id.switch_default_address)).setChecked(true);
        tap(d, "保存");
        waitUntil("the saved address", d::isFinishing);
        // The screen finishes with result code 101 once the save succeeds.
        assertEquals(101, shadowOf(d).getResultCode());
        JSONObject s = find("shippings", "name", "王五");
        // No zip code is entered, so it is stored empty, which leaves the trailing separator.
        assertEquals("13900000009|广东省|深圳市|南山区|科技园1号|440301199202023456|",
                String.join("|", s.getString("mobile"), s.getString("state"), s.getString("city"),
                        s.getString("region"), s.getString("address"), s.getString("id_card_no"), s.getString("zip_code")));
        assertUploaded(s.get("id_card_front"), 60, Color.RED);
        assertUploaded(s.get("id_card_back"), 45, Color.GREEN);
        assertTrue(s.getBoolean("default"));
        // Making the new address the default clears the default flag of address 1.
        assertFalse("the only default", find("shippings", "id", 1).getBoolean("default"));
    }

    @Test
    public void editingAnAddressUpdatesItWithItsOwnPhotos() throws Exception {
        AddressListActivity list = openList();
        ListView lv = rows(list, 1);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        AddressDetailActivity d = next(AddressDetailActivity.class);
        // The district line is filled from the record passed in the extra.
        assertEquals("上海市上海市浦东新区", ((TextView) d.findViewById(R.id.tv_district)).getText().toString());
        // The stored photos load after the screen opens, and this save uploads them again.
        waitUntil("both photos", () -> ((ImageView) d.findViewById(R.id.iv_id_front)).getDrawable() != null
                && ((ImageView) d.findViewById(R.id.iv_id_back)).getDrawable() != null);
        ((EditText) d.findViewById(R.id.et_full_address)).setText("世纪大道200号");
        ((Switch) d.findViewById(R.id.switch_default_address)).setChecked(false);
        // An expired token makes the upload fail, and the screen stays open; the real token is put
        // back afterwards.
        JSONObject me = find("users", "global_id", 10001).put("token", "expired");
        tap(d, "保存");
        waitUntil("the failed upload", () -> "上传身份证失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());
        me.put("token", "token-10001");
        // the address was deleted elsewhere, and the server says so in JSON
        server.jsonErrors = true;
        // Removing address 1 makes the update fail with an error in JSON; the removed record is
        // kept so it can be put back.
        JSONObject gone = (JSONObject) server.db.getJSONArray("shippings").remove(0);
        tap(d, "保存");
        waitUntil("the refusal", () -> "保存收货地址失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the latest dialog is no longer showing, and the screen stays open for
        // another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(d.isFinishing());
        server.db.getJSONArray("shippings").put(gone);
        tap(d, "保存");
        waitUntil("the update", d::isFinishing);
        assertEquals(101, shadowOf(d).getResultCode());
        // Still one address: the save updated record 1 and did not add a new one.
        assertEquals(1, server.db.getJSONArray("shippings").length());
        JSONObject s = find("shippings", "id", 1);
        assertEquals("世纪大道200号", s.getString("address"));
        assertEquals("200120", s.getString("zip_code"));
        assertFalse(s.getBoolean("default"));
        // The front photo gets a new asset id, not its old one. Both re-uploaded pictures are 64
        // wide, and their colour is not checked.
        assertNotEquals(1, s.getInt("id_card_front"));
        assertUploaded(s.get("id_card_front"), 64, 0);
        assertUploaded(s.get("id_card_back"), 64, 0);
    }
}
