/* Stand-in for the chat SDK's EMChat (the SDK is not served): the client's start-up. init keeps
 * the application context, makes the PathUtil folders and, like the real client's auto-login,
 * logs the user who was logged in last back in with his stored conversations. */
package com.easemob.chat;

import android.content.Context;

import com.easemob.util.PathUtil;

public class EMChat {
	private static final EMChat INSTANCE = new EMChat();

	private volatile Context appContext;

	private EMChat() {
	}

	public static EMChat getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		appContext = app;
		PathUtil.getInstance().initDirs(app);
		EMChatManager.getInstance().restoreLastLogin(app);
	}

	/** The application context given to init, or null before init. */
	Context getContext() {
		return appContext;
	}
}
