/*
 * Bottom popup with two share buttons whose clicks are forwarded to optional listeners set by the
 * caller. The constructor inflates the layout, makes the popup focusable so the menu key can close
 * it, and lets outside touches close it. show stores the activity, dims its window to half opacity
 * and anchors the popup at the bottom-left, raised by the height of any on-screen navigation bar;
 * dismissal restores full opacity. show must run before any dismissal, because backgroundAlpha
 * uses the activity that show stores.
 */
package com.cyveren.ss_android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyveren.ss_android.R;

import java.lang.reflect.Method;

public class Share extends PopupWindow {
    private Context context;
    private Button btnShareToFriend, btnShareToMoment;
    private RelativeLayout container_share;
    private OnWxFriendClickedListener onWxFriendClickedListener;
    private OnWxMomentClickedListener onWxMomentClickedListener;
    private Activity activity;
    private View view, marginBottom;

    public OnWxFriendClickedListener getOnWxFriendClickedListener() {
        return onWxFriendClickedListener;
    }

    public void setOnWxFriendClickedListener(OnWxFriendClickedListener onWxFriendClickedListener) {
        this.onWxFriendClickedListener = onWxFriendClickedListener;
    }

    public OnWxMomentClickedListener getOnWxMomentClickedListener() {
        return onWxMomentClickedListener;
    }

    public void setOnWxMomentClickedListener(OnWxMomentClickedListener onWxMomentClickedListener) {
        this.onWxMomentClickedListener = onWxMomentClickedListener;
    }

    public interface OnWxFriendClickedListener {
        void onWxFriendClicked();
    }

    public interface OnWxMomentClickedListener {
        void onWxMomentClicked();
    }

    public Share(Context context) {
        // The layout fills the width and wraps its height; the final true makes the popup
        // focusable.
        super(View.inflate(context, R.layout.view_share, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        this.context = context;

        // The content view needs focus to receive key events, or the menu-key listener below never
        // fires.
        getContentView().setFocusableInTouchMode(true);
        getContentView().setFocusable(true);
        getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first down event of the menu key is handled; it is consumed by
                // returning true, and every other key returns false and passes on.
                if (keyCode == KeyEvent.KEYCODE_MENU
                        && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (Share.this != null && Share.this.isShowing()) {
                        Share.this.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        btnShareToFriend = (Button) getContentView().findViewById(R.id.btn_wx_friend);
        btnShareToFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks with no listener set do nothing.
                if (onWxFriendClickedListener != null) {
                    onWxFriendClickedListener.onWxFriendClicked();
                }
            }
        });

        btnShareToMoment = (Button) getContentView().findViewById(R.id.btn_wx_moment);
        btnShareToMoment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onWxMomentClickedListener != null) {
                    onWxMomentClickedListener.onWxMomentClicked();
                }
            }
        });

        container_share = (RelativeLayout) getContentView().findViewById(R.id.container_share);
    }

    public void show(View v, Activity activity) {
        this.activity = activity;
        this.view = v;
        // Dimming happens before the popup appears; the dismiss listener restores alpha 1.
        backgroundAlpha(0.5f);
            // ①获取不显示虚拟按钮时全屏view高度
            int hightWithOutVirtualButton = ((Activity) (context)).getWindowManager().getDefaultDisplay().getHeight();
            // ②获取真实全屏view高度
            int fullScreenHight = getRealScreenHeight();
            // ③得到虚拟按钮高度
            int y = fullScreenHight - hightWithOutVirtualButton;
            // 然后根据是否有虚拟按钮调整位置
            showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, 0, y);
    }

    public void backgroundAlpha(float bgAlpha) {
        // Setting the window's alpha attribute fades the whole activity window: 0.5 is half
        // opacity and 1 fully opaque.
        WindowManager.LayoutParams lp = this.activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        this.activity.getWindow().setAttributes(lp);
    }

    /**
     * Returns the real screen height in pixels. If reflection fails, it falls back to the
     * default display height, which makes y 0 in show.
     */
    private int getRealScreenHeight() {
        WindowManager windowManager = ((Activity) (context)).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int height = display.getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        @SuppressWarnings("rawtypes")
        Class c;
        try {
            // getRealMetrics is looked up by reflection and reports the full display height,
            // including areas the default height leaves out.
            c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            height = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return height;

    }
}
