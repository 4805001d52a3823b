/* Stand-in for the WeChat SDK's WXWebpageObject (the SDK is not served): a shared web page. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
