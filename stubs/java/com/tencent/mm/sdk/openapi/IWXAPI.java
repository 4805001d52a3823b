/* Stand-in for the WeChat SDK's IWXAPI (the SDK is not served and the WeChat app is not on this
 * machine): the handle that sends a share request to WeChat. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean sendReq(SendMessageToWX.Req req);
}
