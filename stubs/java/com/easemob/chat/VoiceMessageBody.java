/* Stand-in for the chat SDK's VoiceMessageBody (the SDK is not served): a voice message's
 * content. The app only declares fields of this type, so it carries nothing. */
package com.easemob.chat;

public class VoiceMessageBody extends MessageBody {
}
