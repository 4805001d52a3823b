/* Stand-in for the chat SDK's MessageBody (the SDK is not served): the base of a message's
 * content. */
package com.easemob.chat;

public abstract class MessageBody {
}
