/* Stand-in for the chat SDK's EMMessage (the SDK is not served): one chat message. The stand-in
 * client (EMChatManager) fills in sender, time and id when the message is sent. */
package com.easemob.chat;

public class EMMessage {

	public enum ChatType { Chat }

	public enum Type { TXT }

	private MessageBody body;
	private String to;
	private String from;
	private long msgTime;
	private String msgId;

	/** Every message of the app is a text (TXT); its JSON says what it carries. */
	EMMessage(Type type) {
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type);
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public String getFrom() {
		return from;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public String getMsgId() {
		return msgId;
	}

	public ChatType getChatType() {
		return ChatType.Chat;
	}

	void setFrom(String from) {
		this.from = from;
	}

	void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
