/*
 * Holds the signed-in user's profile and token, built from a JSON response or from storage, and
 * keeps one process-wide current instance in a static field. save writes every field to private
 * SharedPreferences, also records the mobile number in a separate last-login store, and makes this
 * instance current. load reads the profile back and makes it current, or wipes the store and
 * returns null when token, mobile or global id is missing. clear erases the profile store and
 * drops the current instance but leaves the last-login store intact.
 */
package com.cyveren.ss_android.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyveren.ss_android.applib.controller.SSHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUser {

    private static final String SP_NAME = "LoginUser";
    public static final String SP_LAST_LOGIN = "SP_LAST_LOGIN";

    /**
     * Current user read by the HTTP clients; null until save or load succeeds, and again after
     * clear.
     */
    private static LoginUser me = null;

    private String GlobalID;
    private String CountryCode;
    private String Mobile;

    private String Nickname;
    private String Email;
    private String AvatarUrl;
    private boolean IsSeller;

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }


    public String getGlobalID() {
        return GlobalID;
    }

    public void setGlobalID(String globalID) {
        GlobalID = globalID;
    }

    private String Token;

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }


    public String getNickname() {
        return Nickname;
    }

    public void setNickname(String nickname) {
        Nickname = nickname;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public boolean isSeller() {
        return IsSeller;
    }

    public void setIsSeller(boolean isSeller) {this.IsSeller = isSeller;}

    /**
     * The token key is optional, but every other key is read with getString or getBoolean, which
     * throw JSONException when the key is absent. The empty catch means parsing stops at the first
     * missing key: a response without email leaves Email and AvatarUrl null and IsSeller false,
     * with no error reported to the caller.
     */
    public LoginUser(JSONObject response) {
        try {
            if (response.has("token")) {
                this.setToken(response.getString("token"));
            }
            this.setMobile(response.getString("mobile"));
            this.setGlobalID(response.getString("global_id"));
            this.setCountryCode(response.getString("country_code"));

            this.setNickname(response.getString("nickname"));
            this.setEmail(response.getString("email"));
            this.setAvatarUrl(response.getString("avatar_url"));
            this.setIsSeller(response.getBoolean("seller"));

        } catch (JSONException e) {}
    }

    public LoginUser() {
    }

    public void save(Context cxt) {
        SharedPreferences mySP = cxt.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySP.edit();

        editor.putString("global_id", this.getGlobalID());
        editor.putString("country_code", this.getCountryCode());

        editor.putString("nickname", this.getNickname());
        editor.putString("mobile", this.getMobile());
        editor.putString("email", this.getEmail());
        editor.putString("avatar_url", this.getAvatarUrl());
        editor.putString("token", this.getToken());
        editor.putBoolean("seller", this.isSeller());

        // commit writes synchronously, so the profile is on disk before this instance becomes
        // current.
        editor.commit();

        // A separate store keeps the last mobile number, so clear, which only empties the profile
        // store, does not erase it.
        editor = cxt.getSharedPreferences(SP_LAST_LOGIN, Context.MODE_PRIVATE).edit();
        editor.putString("mobile", this.getMobile());
        editor.commit();

        me = this;
    }

    public static LoginUser getCurrentUser() {
        return me;
    }

    public static void clear(Context cxt) {
        SharedPreferences mySP = cxt.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (mySP != null) {
            mySP.edit().clear().commit();
            me = null;
        }
    }

    public static LoginUser load(Context cxt) {
        SharedPreferences mySP = cxt.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (mySP == null) return null;
        LoginUser loginUser = new LoginUser();


        loginUser.setMobile(mySP.getString("mobile", ""));
        loginUser.setGlobalID(mySP.getString("global_id", ""));
        loginUser.setToken(mySP.getString("token", ""));


        // If any of the three identifying fields fails SSHelper.StringIsEmptyOrNull, the whole
        // profile store is cleared and null is returned, so a partial profile is never made
        // current.
        if (SSHelper.StringIsEmptyOrNull(loginUser.getToken()) || SSHelper.StringIsEmptyOrNull(loginUser.getMobile()) || SSHelper.StringIsEmptyOrNull(loginUser.getGlobalID())) {
            clear(cxt);
            return null;
        }

        // Remaining fields default to empty strings, or false for seller, and do not affect
        // whether the load succeeds.
        loginUser.setCountryCode(mySP.getString("country_code", ""));

        loginUser.setNickname(mySP.getString("nickname", ""));

        loginUser.setEmail(mySP.getString("email", ""));

        loginUser.setAvatarUrl(mySP.getString("avatar_url", ""));

        loginUser.setIsSeller(mySP.getBoolean("seller", false));

        me = loginUser;
        return me;
    }
}
