package com.cyveren.ss_android;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Base of every screen. Layouts with a title bar include layout/title_bar, whose txTitle is found
 * here as soon as the content is set; its back button calls back(View).
 */
public class BaseActivity extends FragmentActivity {

    protected TextView txTitle;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        txTitle = (TextView) findViewById(R.id.txTitle);
    }

    public void back(View view) {
        finish();
    }
}
