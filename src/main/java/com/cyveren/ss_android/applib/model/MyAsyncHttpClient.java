/*
 * Asynchronous HTTP client preset with a fixed User-Agent, one retry with no wait, a 30-second
 * timeout and, by default, the current user's token.
 */
package com.cyveren.ss_android.applib.model;

import com.loopj.android.http.AsyncHttpClient;
import com.cyveren.ss_android.model.LoginUser;

public class MyAsyncHttpClient extends AsyncHttpClient {

    public MyAsyncHttpClient() {
        this(true);
    }

    public MyAsyncHttpClient(boolean useAuth) {
        if (useAuth) {
            // Needs a current LoginUser, set by save or load, before construction.
            addHeader("Authorization", "Basic " + LoginUser.getCurrentUser().getToken());
        }
        addHeader("User-Agent", "android-client-2");
        setMaxRetriesAndTimeout(1, 0);
        setTimeout(30000);
    }
}
