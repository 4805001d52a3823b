/*
 * Stores one preference, whether friend requests are auto-accepted, as a process-wide instance
 * backed by private SharedPreferences. getCurrentSetting lazily creates a default instance (false)
 * without reading storage, so call load first to get the stored value. save writes the flag and
 * makes this instance current.
 */
package com.cyveren.ss_android.model;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting {

    private static final String SP_NAME = "Setting";
    private boolean isAutoAcceptFriendRequest  = false;
    public boolean isAutoAcceptFriendRequest() {
        return isAutoAcceptFriendRequest;
    }
    public void setIsAutoAcceptFriendRequest(boolean autoAcceptFriendRequest) {
        isAutoAcceptFriendRequest = autoAcceptFriendRequest;
    }

    private static Setting me = null;
    public static Setting getCurrentSetting() {
        if (me == null) {
            me = new Setting();
        }
        return me;
    }
    public static void clear(Context cxt) {
        SharedPreferences mySP = cxt.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (mySP != null) {
            // After this, getCurrentSetting returns a fresh default, not the stored one.
            mySP.edit().clear().commit();
            me = null;
        }
    }

    public void save(Context cxt) {
        SharedPreferences mySP = cxt.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySP.edit();
        editor.putBoolean("isAutoAcceptFriendRequest", this.isAutoAcceptFriendRequest());
        // commit writes synchronously before this instance becomes current.
        editor.commit();
        me = this;
    }

    public static Setting load(Context cxt) {
        SharedPreferences mySP = cxt.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (mySP == null) return null;
        Setting setting =new Setting();

        // A missing key yields false, matching a fresh instance's default.
        setting.setIsAutoAcceptFriendRequest(mySP.getBoolean("isAutoAcceptFriendRequest", false));
        me = setting;
        return me;
    }
}
