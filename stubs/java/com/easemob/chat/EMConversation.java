/* Stand-in for the chat SDK's EMConversation (the SDK is not served): the messages exchanged
 * with one other user, oldest first, and how many of them are unread. It belongs to the user who
 * was logged in when it was made; EMChatManager stores it in that user's file. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String owner;
	private final String userName;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation(String owner, String userName) {
		this.owner = owner;
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	/** The newest message, or null when the conversation is empty. */
	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** A copy of the messages, oldest first. */
	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	public void markAllMessagesAsRead() {
		synchronized (this) {
			unreadMsgCount = 0;
		}
		EMChatManager.getInstance().save(owner);
	}

	synchronized void addMessage(EMMessage message) {
		messages.add(message);
	}

	synchronized void removeMessage(EMMessage message) {
		messages.remove(message);
	}

	synchronized void setUnreadMsgCount(int count) {
		unreadMsgCount = count;
	}
}
