/* Stand-in for the WeChat SDK's WXAPIFactory (the SDK is not served and the WeChat app is not on
 * this machine): the IWXAPI it makes logs each share request with tag "WXAPI" and accepts it. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	private static final String TAG = "WXAPI";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LoggingApi();
	}

	private static class LoggingApi implements IWXAPI {
		@Override
		public boolean sendReq(SendMessageToWX.Req req) {
			if (req == null) {
				Log.w(TAG, "sendReq without a request");
				return false;
			}
			WXMediaMessage m = req.message;
			String scene;
			if (req.scene == SendMessageToWX.Req.WXSceneSession) {
				scene = "session";
			} else if (req.scene == SendMessageToWX.Req.WXSceneTimeline) {
				scene = "timeline";
			} else {
				scene = String.valueOf(req.scene);
			}
			String title = m == null ? null : m.title;
			String description = m == null ? null : m.description;
			String url = m == null || m.mediaObject == null ? null : m.mediaObject.webpageUrl;
			int thumb = m == null || m.thumbData == null ? 0 : m.thumbData.length;
			Log.i(TAG, "sendReq scene=" + scene + " title=" + title + " description=" + description
					+ " url=" + url + " thumb=" + thumb);
			return true;
		}
	}
}
