/*
 * Publishes the application object through static fields when the process starts, then initializes
 * the HXSDKHelper singleton and the JPush client with debug logging enabled.
 */
package com.cyveren.ss_android;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.cyveren.ss_android.applib.controller.HXSDKHelper;

public class CyverenApplication extends Application {

	/**
	 * Assigned in onCreate before any activity starts, so other classes can read it as a
	 * process-wide Context.
	 */
	public static Context applicationContext;
	private static CyverenApplication instance;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
        instance = this;
        HXSDKHelper.getInstance().onInit(this);
		JPushInterface.setDebugMode(true); 	//设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 JPush
	}

}
