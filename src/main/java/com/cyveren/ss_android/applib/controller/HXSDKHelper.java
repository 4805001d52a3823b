package com.cyveren.ss_android.applib.controller;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * The app's one entry to the chat SDK: set up once from the application, logged out on sign-out.
 */
public class HXSDKHelper {

    private static HXSDKHelper instance = new HXSDKHelper();

    public static HXSDKHelper getInstance() {
        return instance;
    }

    /**
     * Sets up the chat SDK and its image and voice folders.
     */
    public void onInit(Context context) {
        EMChat.getInstance().init(context);
    }

    /**
     * Logs the chat user out. unbindDeviceToken is accepted for the callers; the callback may be
     * null.
     */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMChatManager.getInstance().logout(callback);
    }
}
