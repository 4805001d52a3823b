/*
 * Gives a ViewPager an ImageViewAdapter over the caller's url list, then moves to the requested
 * page, or stays on page 0 when no index extra is given.
 */
package com.cyveren.ss_android;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.cyveren.ss_android.adapter.ImageViewAdapter;

/**
 * Zoomable images of the "urls" extra, opened at the "index" extra.
 */
public class ImageViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImageViewAdapter(this, getIntent().getStringArrayListExtra("urls")));
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
