/*
 * Shows one row per chat conversation: an unread marker, the other user's name and avatar, and the
 * time and a preview of the last message. The preview comes from the last message's text body,
 * parsed as JSON whose Type picks the display. Text content goes through SmileUtils, and image and
 * voice get fixed labels. Unknown types and unparseable bodies share one fallback label.
 */
package com.cyveren.ss_android.adapter;

import android.content.Context;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.cyveren.ss_android.R;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.utils.SmileUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends ArrayAdapter<EMConversation> {
	private static String TAG = "MessageListAdapter";
	private int res;
	private LayoutInflater layoutInflater;


	public MessageListAdapter(Context context, int resource,
			List<EMConversation> objects) {
		super(context, resource, objects);
		res = resource;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(res, null);

			holder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.iv_unread = (ImageView) convertView
					.findViewById(R.id.iv_unread);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.tv_last_msg = (TextView) convertView
					.findViewById(R.id.tv_last_msg);
			holder.msg_time = (TextView) convertView
					.findViewById(R.id.msg_time);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EMConversation item = getItem(position);
		// The conversation's user name is the global id that SSHelper uses to look up the nickname
		// and avatar.
		final String globalId = item.getUserName();
		
		if (item.getUnreadMsgCount()>0) {
			holder.iv_unread.setVisibility(View.VISIBLE);
		} else {
			holder.iv_unread.setVisibility(View.GONE);
		}
		
		// A conversation with no messages skips this block. Its name, time and preview then keep
		// whatever the recycled view showed.
		if (item.getMsgCount()!=0) {
			// show the latest message of the conversation
			EMMessage lastMessage = item.getLastMessage();
			// The body is cast to a text body, so the preview JSON must arrive as message text.
			String msgString = ((TextMessageBody)lastMessage.getBody()).getMessage();
			holder.msg_time.setText(SSHelper.getTimestampString(new Date(lastMessage.getMsgTime())));
			
			SSHelper.showFriendNickNameAndAvatar(
					parent.getContext(), 
					globalId, 
					holder.tv_name, 
					holder.iv_avatar);
	
			try {
				Log.d(TAG,msgString);
				
				JSONObject jsonObject = new JSONObject(msgString);
				// 0: text, 1: image, 2: voice
				switch (jsonObject.getInt("Type")) {
				case 0:
					// Content is passed through SmileUtils.getSmiledText and the returned
					// Spannable is shown as is.
					Spannable span = SmileUtils.getSmiledText(parent.getContext(),jsonObject.getString("Content"));
					
					holder.tv_last_msg.setText(span);
					break;
				case 1:
					
					holder.tv_last_msg.setText("[图片]");
					break;
				case 2:
					holder.tv_last_msg.setText("[语音]");
					
					break;
					
				default:
						holder.tv_last_msg.setText("[未能支持的内容]");
					break;
				}
				
			} catch (JSONException e) {
				// Reached when the text is not JSON or lacks Type or Content; it gets the same
				// label as an unknown type.
				holder.tv_last_msg.setText("[未能支持的内容]");
			}
		}
		
		
		return convertView;
	}



	@Override
	public int getCount() {
		return super.getCount();
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private static class ViewHolder {

		ImageView iv_avatar;
		ImageView iv_unread;
		TextView tv_name;
		TextView tv_last_msg;
		TextView msg_time;
	}

}
