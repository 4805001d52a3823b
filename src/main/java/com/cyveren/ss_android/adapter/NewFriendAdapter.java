/*
 * Shows incoming friend requests, each a JSON object with from_user, remark and status, and lets
 * the user accept them. Rows whose status is accept show an already-friend label; the others show
 * an accept button. A click shows a spinner dialog on the main thread and sends the sender's
 * global id from a new thread with a synchronous HTTP client. On an object response it marks the
 * item accepted and swaps the row's labels; on failure it only closes the dialog. One field holds
 * the dialog, so the callbacks cancel whichever dialog the latest click created.
 */
package com.cyveren.ss_android.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.cyveren.ss_android.R;
import com.cyveren.ss_android.applib.model.MySyncHttpClient;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendAdapter extends ArrayAdapter<JSONObject> {
	private static String TAG = "NewFriendAdapter";
	private int res;

	/**
	 * Holds the dialog from the most recent accept click. The request callbacks cancel whatever it
	 * holds when they run.
	 */
	ProgressDialog m_pDialog; 
	
	/** JSONObject in array */
	private List<JSONObject> userList;
	
	private LayoutInflater layoutInflater;

	
	public NewFriendAdapter(Context context, int resource,
			List<JSONObject> objects) {
		super(context, resource, objects);
		res = resource;
		userList = objects;
		
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(res, null);

			holder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_request_msg = (TextView) convertView
					.findViewById(R.id.tv_request_msg);
			holder.tv_accpet = (TextView) convertView
					.findViewById(R.id.tv_accpet);
			holder.tv_already_friend = (TextView) convertView
					.findViewById(R.id.tv_already_friend);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the click callbacks can write the new status back into this same item.
		final JSONObject json = this.getItem(position);
		try {
			// A missing key throws JSONException, which skips the rest of the binding, so those
			// views keep what the recycled row showed.
			JSONObject fromUserObject = json.getJSONObject("from_user");
			holder.tv_name.setText(fromUserObject.getString("nickname"));
			holder.tv_request_msg.setText(json.getString("remark"));

			Picasso.with(parent.getContext())
					.load(fromUserObject.getString("avatar_url"))
					.into(holder.iv_avatar);
			final String friendGlobalId = fromUserObject.getString("global_id");
			// Only the exact value accept counts as accepted; any other status shows the button.
			if (json.getString("status").equals("accept")) {
				holder.tv_accpet.setVisibility(View.GONE);
				holder.tv_already_friend.setVisibility(View.VISIBLE);
			} else {
				holder.tv_accpet.setVisibility(View.VISIBLE);
				holder.tv_already_friend.setVisibility(View.GONE);
				
				// The row's holder is stored on the button, so a click updates the views of the
				// row that button belongs to.
				holder.tv_accpet.setTag(holder);
				
				holder.tv_accpet.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						final ViewHolder row = (ViewHolder) v.getTag();
						
						
						// The dialog is built on the main looper because the request below runs on
						// its own thread.
						final Handler altHandler = new Handler(Looper.getMainLooper());
						
						altHandler.post(new Runnable(){

							@Override
							public void run() {
								
								
								m_pDialog = new ProgressDialog(parent.getContext());
						        // Set progress dialog style spinner
						        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						        m_pDialog.setTitle("提示");
						        m_pDialog.setMessage("正在同意好友请求");

						        // Show progress dialog
						        m_pDialog.show();		
						        
						        
							}
							
						});
						
						
				        // SyncHttpClient blocks and calls its handler on the calling thread, so
				        // the request runs on a new thread and the callbacks post back to the main
				        // looper.
				        new Thread(new Runnable() {
				             @Override
				             public void run() { 
				            	 
				    				String url = "http://app.storefront.example/api/v3/friends/accept.json";
				    				
				    				final RequestParams rp = new RequestParams();
				    				final SyncHttpClient client = new MySyncHttpClient();
				    				
				    				// The sender's global id, read from from_user when the row was
				    				// bound.
				    				rp.put("from_global_id", friendGlobalId);	
				    				
				    				client.post(url, rp, new JsonHttpResponseHandler() {
				    					@Override
				    					public void onSuccess(int statusCode, Header[] headers,
				    							JSONArray response) {
				    						
				    					}
				    					@Override
				    					public void onSuccess(int statusCode, Header[] headers,
				    							final JSONObject response) {
				    						
				    						final Handler altHandler = new Handler(Looper.getMainLooper());
				    						altHandler.post(new Runnable(){

				    							@Override
				    							public void run() {
				    								
				    								
			    						        	// This second post queues the UI work one more turn
			    						        	// of the main loop; both runnables run on the main
			    						        	// thread.
			    						        	altHandler.post(new Runnable(){
			    										
			    										@Override
			    										public void run() {
			    									        m_pDialog.cancel();		
			    									        
			    									        // The item too, so the row stays turned when it is bound again.
			    									        try {
			    									        	json.put("status", "accept");
			    									        } catch (JSONException e) {
			    									        }
			    									        row.tv_accpet.setVisibility(View.GONE);
			    									        row.tv_already_friend.setVisibility(View.VISIBLE);
			    										}
			    											
			    										});					
				    									
				    								
				    							}
				    							
				    						});
				    					}
				    					@Override
				    					public void onFailure(int statusCode, Header[] headers,
				    							final String responseString, final Throwable e) {
				    						final Handler altHandler = new Handler(Looper.getMainLooper());
				    						altHandler.post(new Runnable(){

				    							@Override
				    							public void run() {
				    								// A failure only dismisses the dialog, so the row
				    								// keeps its accept button and can be tapped again.
				    								m_pDialog.cancel();		
				    							}
				    							
				    						});
				    					}
				    					@Override
				    					public void onFailure(int statusCode, Header[] headers,
				    							Throwable e, JSONObject errorResponse) {
				    						// A JSON error body is turned into its string form, so
				    						// both failure kinds end in the same dialog cancel.
				    						onFailure(statusCode, headers, String.valueOf(errorResponse), e);
				    					}
				    				});
				             }
				         }).start();                   
						
					}
					
				});
				
				

			}
		} catch (JSONException e) {

		}

		return convertView;
	}

	@Override
	public JSONObject getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Child views of one request row, stored in the row's tag and also on the accept button.
	 */
	private static class ViewHolder {

		ImageView iv_avatar;
		TextView tv_name;
		TextView tv_request_msg;
		TextView tv_accpet;
		TextView tv_already_friend;
	}

}
