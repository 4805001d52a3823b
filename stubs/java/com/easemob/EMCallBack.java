/* Stand-in for the chat SDK's EMCallBack (the SDK is not served): the result callback of the
 * stand-in client's login, logout and send calls. */
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
