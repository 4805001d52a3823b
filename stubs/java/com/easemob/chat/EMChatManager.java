/* Stand-in for the chat SDK's EMChatManager (the SDK is not served). There is no chat server, so
 * this does the client's part only: login sets the current user (no password check) and loads his
 * conversations; sent messages are added to the conversation with the receiver and saved. Each
 * user's conversations are kept in files/easemob/<user>.json under the app's files folder, the
 * last logged-in user in SharedPreferences. Callbacks run synchronously on the calling thread. */
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.easemob.EMCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Unlike the SDK's client, nothing here reaches a server or another device: a sent message is only
 * appended to the sender's own conversation, so nothing in this code ever adds a message from the
 * other side. The current user and the conversation table are shared state guarded by the instance
 * lock. sendMessage stamps the message, appends it and rewrites the user's whole JSON file, and it
 * takes the message back out when that write fails. As a result, memory and the file only differ
 * after a failed load, or after a save that failed in markAllMessagesAsRead.
 */
public class EMChatManager {
	private static final String TAG = "EMChatManager";
	static final String PREFS = "easemob_chat";
	static final String KEY_LAST_USER = "last_login_user";
	static final String DIR = "easemob";

	static final int ERROR_NOT_INITIALIZED = 1;
	static final int ERROR_INVALID_USER = 2;
	static final int ERROR_NOT_LOGGED_IN = 3;
	static final int ERROR_INVALID_MESSAGE = 4;
	static final int ERROR_STORAGE = 5;

	private static final EMChatManager INSTANCE = new EMChatManager();

	private String currentUser;
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	public void login(String username, String password, EMCallBack cb) {
		if (username == null || username.length() == 0) {
			error(cb, ERROR_INVALID_USER, "username is empty");
			return;
		}
		Context context = EMChat.getInstance().getContext();
		if (context == null) {
			error(cb, ERROR_NOT_INITIALIZED, "EMChat.init was not called");
			return;
		}
		synchronized (this) {
			loadUser(context, username);
		}
		prefs(context).edit().putString(KEY_LAST_USER, username).commit();
		if (cb != null) {
			cb.onSuccess();
		}
	}

	public void logout(EMCallBack cb) {
		synchronized (this) {
			currentUser = null;
			conversations.clear();
		}
		Context context = EMChat.getInstance().getContext();
		if (context != null) {
			prefs(context).edit().remove(KEY_LAST_USER).commit();
		}
		if (cb != null) {
			cb.onSuccess();
		}
	}

	public synchronized String getCurrentUser() {
		return currentUser;
	}

	/** A snapshot of the current user's conversations, keyed by the other user's name. */
	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>(conversations);
	}

	/** The conversation with username; an empty one is made when there is none yet. */
	public synchronized EMConversation getConversation(String username) {
		if (username == null) {
			throw new IllegalArgumentException("username is null");
		}
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(currentUser, username);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	public void sendMessage(EMMessage message, EMCallBack cb) {
		int code = 0;
		String why = null;
		synchronized (this) {
			String to = message == null ? null : message.getTo();
			if (currentUser == null) {
				code = ERROR_NOT_LOGGED_IN;
				why = "not logged in";
			} else if (to == null || to.length() == 0) {
				code = ERROR_INVALID_MESSAGE;
				why = "message has no receiver";
			} else {
				message.setFrom(currentUser);
				message.setMsgTime(System.currentTimeMillis());
				message.setMsgId(UUID.randomUUID().toString());
				EMConversation conversation = getConversation(to);
				conversation.addMessage(message);
				if (!save(currentUser)) {
					conversation.removeMessage(message);
					code = ERROR_STORAGE;
					why = "could not save the message";
				}
			}
		}
		if (code != 0) {
			error(cb, code, why);
		} else if (cb != null) {
			cb.onSuccess();
		}
	}

	/* ---- used by EMChat and EMConversation ---- */

	/** Logs the last logged-in user back in, or nobody when none is stored. */
	synchronized void restoreLastLogin(Context context) {
		String user = prefs(context).getString(KEY_LAST_USER, null);
		if (user == null || user.length() == 0) {
			currentUser = null;
			conversations.clear();
		} else {
			loadUser(context, user);
		}
	}

	/** Writes owner's conversations to his file when he is the current user. */
	synchronized boolean save(String owner) {
		Context context = EMChat.getInstance().getContext();
		if (owner == null || !owner.equals(currentUser) || context == null) {
			return false;
		}
		File file = userFile(context, owner);
		File tmp = new File(file.getPath() + ".tmp");
		try {
			byte[] data = toJson(owner).toString().getBytes("UTF-8");
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot rename " + tmp + " to " + file);
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "saving " + file + " failed", e);
		} catch (JSONException e) {
			Log.e(TAG, "saving " + file + " failed", e);
		}
		return false;
	}

	/* ---- storage ---- */

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static File userFile(Context context, String user) {
		String name;
		try {
			name = URLEncoder.encode(user, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return new File(new File(context.getFilesDir(), DIR), name + ".json");
	}

	/** Makes user current with the conversations from his file (none when it is missing). */
	private void loadUser(Context context, String user) {
		currentUser = user;
		conversations.clear();
		File file = userFile(context, user);
		if (!file.exists()) {
			return;
		}
		try {
			JSONObject root = new JSONObject(readText(file));
			JSONArray list = root.optJSONArray("conversations");
			for (int i = 0; list != null && i < list.length(); i++) {
				EMConversation conversation = conversationFromJson(user, list.getJSONObject(i));
				conversations.put(conversation.getUserName(), conversation);
			}
		} catch (IOException e) {
			Log.e(TAG, "reading " + file + " failed", e);
		} catch (JSONException e) {
			Log.e(TAG, "reading " + file + " failed", e);
		}
	}

	private JSONObject toJson(String owner) throws JSONException {
		JSONArray list = new JSONArray();
		for (EMConversation conversation : conversations.values()) {
			JSONObject c = new JSONObject();
			c.put("username", conversation.getUserName());
			c.put("unread", conversation.getUnreadMsgCount());
			JSONArray messages = new JSONArray();
			for (EMMessage m : conversation.getAllMessages()) {
				JSONObject o = new JSONObject();
				o.put("id", m.getMsgId());
				o.put("from", m.getFrom());
				o.put("to", m.getTo());
				o.put("time", m.getMsgTime());
				o.put("text", ((TextMessageBody) m.getBody()).getMessage());
				messages.put(o);
			}
			c.put("messages", messages);
			list.put(c);
		}
		JSONObject root = new JSONObject();
		root.put("user", owner);
		root.put("conversations", list);
		return root;
	}

	private static EMConversation conversationFromJson(String owner, JSONObject c) throws JSONException {
		EMConversation conversation = new EMConversation(owner, c.getString("username"));
		JSONArray messages = c.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject o = messages.getJSONObject(i);
			EMMessage m = new EMMessage(EMMessage.Type.TXT);
			m.setMsgId(o.optString("id", null));
			m.setFrom(o.optString("from", null));
			m.setReceipt(o.optString("to", null));
			m.setMsgTime(o.optLong("time", 0L));
			m.addBody(new TextMessageBody(o.getString("text")));
			conversation.addMessage(m);
		}
		conversation.setUnreadMsgCount(c.optInt("unread", 0));
		return conversation;
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void error(EMCallBack cb, int code, String message) {
		Log.w(TAG, message);
		if (cb != null) {
			cb.onError(code, message);
		}
	}
}
