/* Stand-in for the WeChat SDK's WXMediaMessage (the SDK is not served): the shared item's title,
 * description, thumbnail and content. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
