/*
 * Shows live-show chat messages, held as JSON objects, in a ListView, with one of five row layouts
 * picked from each message's integer "Type": 0 text, 1 image, 2 voice, 3 product, 4 video. getView
 * inflates a row once and caches its views in a ViewHolder. It then hands the row to the binder
 * for that Type and shows a time header when the message's "TimeStamp" is not close to the
 * previous one. Callers change the public messages list, then call refresh, refreshSelectLast or
 * refreshSeekTo. These post to a Handler, so notifyDataSetChanged and scrolling run in queue order
 * on that Handler's thread. The context must be a LiveShowChatActivity, which also supplies the
 * ListView and the live-show JSON for product taps.
 */
package com.cyveren.ss_android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.util.DateUtils;
import com.cyveren.ss_android.ImageViewActivity;
import com.cyveren.ss_android.LiveShowChatActivity;
import com.cyveren.ss_android.ProductDetailActivity;
import com.cyveren.ss_android.R;
import com.cyveren.ss_android.VideoPlayerActivity;
import com.cyveren.ss_android.utils.SmileUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveShowChatAdapter extends BaseAdapter {

	private static final String TAG = "live chat";
	/**
	 * Row view types. They must stay within 0..4 because getViewTypeCount returns 5 and ListView
	 * keeps a recycle bin per type. They are not the JSON Type numbers: Type 3 maps to GOODS (4)
	 * and Type 4 maps to VIDEO (3).
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 1;
	private static final int MESSAGE_TYPE_RECV_VOICE = 2;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 3;
	private static final int MESSAGE_TYPE_RECV_GOODS = 4;
	
	/**
	 * Handler message codes. The refresh methods send REFRESH_LIST before SELECT_LAST or SEEK_TO,
	 * so the scroll runs only after the ListView has taken the new count.
	 */
	private static final int HANDLER_MESSAGE_REFRESH_LIST = 0;
	private static final int HANDLER_MESSAGE_SELECT_LAST = 1;
	private static final int HANDLER_MESSAGE_SEEK_TO = 2;

	private Context context;
	private LiveShowChatActivity activity;
    /**
     * Must be set before any product row is bound, since ssGoodsMessage calls currency.equals.
     * "CNY" picks the yuan layout; any other value gets the dollar price plus a PriceRMB estimate.
     */
    public  String currency;
	private String hxGroupId;
	private String hostGlobalId;

	/**
	 * Unix time in seconds, as text, taken when the adapter is created.
	 */
	public String lastMsgTimestamp = String.valueOf(System.currentTimeMillis()/1000); 
	/**
	 * The synchronized wrapper makes each single add or get atomic. getCount and getItem read it
	 * during layout, so after changing it call one of the refresh methods to bring the ListView up
	 * to the new size.
	 */
	public List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
	private LayoutInflater inflater;

	private Map<String, Timer> timers = new Hashtable<String, Timer>();

	/**
	 * The context is cast to LiveShowChatActivity, so any other Context throws ClassCastException
	 * here.
	 */
	public LiveShowChatAdapter(Context context, String hxGroupId, String hostGlobalId) {
		this.hxGroupId = hxGroupId;
		this.hostGlobalId = hostGlobalId;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		activity = (LiveShowChatActivity)context;
		
	}

	/**
	 * Built during construction with no Looper argument, so it runs messages on the looper of the
	 * thread that created the adapter. That thread must have a looper.
	 */
	Handler handler = new Handler() {
		private void refreshList() {
			LiveShowChatAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HANDLER_MESSAGE_REFRESH_LIST:
				refreshList();
				break;
			case HANDLER_MESSAGE_SELECT_LAST:
				// activity is declared with this type, so this check only rules out null.
				if(activity instanceof LiveShowChatActivity){
					ListView listView =  activity.getListView();
					// Guards an empty list, where size()-1 would be -1.
					if(messages.size()>0){
						listView.setSelection(messages.size() -1);
					}
				}
				break;
			case HANDLER_MESSAGE_SEEK_TO:
				// refreshSeekTo puts the target row index in arg1.
				int position = message.arg1;
				if(activity instanceof LiveShowChatActivity){				
					ListView listView =  activity.getListView();
					listView.setSelection(position);					
				}
				break;
			default:
				break;
			}
		}

		
	};

	/**
	 * Merges a burst of calls. While a REFRESH_LIST is still queued no second one is sent, so ten
	 * calls in a row give one notifyDataSetChanged.
	 */
	public void refresh() {
		
		if (!handler.hasMessages(HANDLER_MESSAGE_REFRESH_LIST)) {
			Message msg = handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Not merged like refresh(): both messages are always queued, and the handler runs them in
	 * order, so the last row is selected after the data change is applied.
	 */
	public void refreshSelectLast() {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_SELECT_LAST));
	}

	/**
	 * Ids are positions, so a row's id changes when messages are inserted before it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType can return apart from -1.
		return 5;
	}
	@Override
	public int getItemViewType(int position) {
		JSONObject obj=getItem(position);
		try{
			if(obj.getInt("Type") == 0) {
				return MESSAGE_TYPE_RECV_TXT;
			}
			if(obj.getInt("Type") == 1) {
				return MESSAGE_TYPE_RECV_IMAGE;
			}
			if(obj.getInt("Type") == 2) {
				return MESSAGE_TYPE_RECV_VOICE;
			}
			if(obj.getInt("Type") == 3) {
				return MESSAGE_TYPE_RECV_GOODS;
			}
			if(obj.getInt("Type") == 4) {
				return MESSAGE_TYPE_RECV_VIDEO;
			}
		}catch(JSONException e){
		}catch(Exception e){

		}
		return -1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem gives null for positions past the end. obj.toString then throws, which the catch
		// below absorbs, leaving convertView null.
		final JSONObject obj = getItem(position);
		try {
			ViewHolder holder;
			
			
			// A convertView passed back by ListView came from a row of the same view type, so its
			// tagged holder already has the right views. Only new rows inflate and look up views.
			if (convertView == null) {
				holder = new ViewHolder();
				Log.d("livechat",obj.toString());
				if (obj.getInt("Type") == 0) {
					// Each Type's layout fills only the holder fields it has; fields for other
					// Types stay null.
					convertView = inflater.inflate(R.layout.row_received_message,
							null);
					
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.tvList = (LinearLayout) convertView.findViewById(R.id.ll_layout);
					holder.container_bubble = (RelativeLayout) convertView.findViewById(R.id.container_bubble);
					
				}
				
				if (obj.getInt("Type") == 1) {
					convertView = inflater.inflate(R.layout.row_received_picture,
							null);
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
					holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.tvList = (LinearLayout) convertView.findViewById(R.id.ll_layout);
					holder.container_bubble = (RelativeLayout) convertView.findViewById(R.id.container_bubble);
				}
				if (obj.getInt("Type") == 2) {
					convertView = inflater.inflate(R.layout.row_received_voice,
							null);
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.tv_voiceLength = (TextView) convertView
							.findViewById(R.id.tv_length);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
					holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.tvList = (LinearLayout) convertView.findViewById(R.id.ll_layout);
					holder.btn_play_voice =(ImageButton) convertView.findViewById(R.id.iv_voice);
				}
				if(obj.getInt("Type") == 3){
					// The value is discarded and the read serves only as a check. A missing Goods
					// throws before anything is inflated, so getView falls back to an empty row.
					obj.getInt("Goods");
					convertView = inflater.inflate(R.layout.row_received_product, null);
					holder.iv_goods1 = (ImageButton) convertView.findViewById(R.id.iv_goods1);
					// productImgWidth is static. Once a first product image has been laid out,
					// later product rows reuse its width as their height right away, with no
					// layout listener.
					if(productImgWidth>0){
					    ViewGroup.LayoutParams layoutParams = holder.iv_goods1.getLayoutParams();
					    layoutParams.height = productImgWidth;
					    holder.iv_goods1.setLayoutParams(layoutParams);
					}else{
					    // make the image square once its width is known
					    holder.iv_goods1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                               
                                // Runs after layout, when getWidth is known. Setting height equal
                                // to width makes the image square. The listener removes itself so
                                // it fires only once; left in place, it would run again on every
                                // layout pass.
                                int width = holder.iv_goods1.getWidth();
                                ViewGroup.LayoutParams layoutParams = holder.iv_goods1.getLayoutParams();
                                layoutParams.height = width;
                                // Only the first image's listener records the shared width; the
                                // second and third images only square themselves.
                                productImgWidth = width;
                                holder.iv_goods1.setLayoutParams(layoutParams);
                                holder.iv_goods1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
					}
					holder.iv_goods2 = (ImageButton) convertView.findViewById(R.id.iv_goods2);
					if(productImgWidth>0){
					    ViewGroup.LayoutParams layoutParams = holder.iv_goods2.getLayoutParams();
					    layoutParams.height = productImgWidth;
					    holder.iv_goods2.setLayoutParams(layoutParams);
					}else{
					    holder.iv_goods2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                               
                                int width = holder.iv_goods2.getWidth();
                                ViewGroup.LayoutParams layoutParams = holder.iv_goods2.getLayoutParams();
                                layoutParams.height = width;
                                holder.iv_goods2.setLayoutParams(layoutParams);
                                holder.iv_goods2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
					}
					holder.iv_goods3 = (ImageButton) convertView.findViewById(R.id.iv_goods3);
					if(productImgWidth>0){
					    ViewGroup.LayoutParams layoutParams = holder.iv_goods3.getLayoutParams();
					    layoutParams.height = productImgWidth;
					    holder.iv_goods3.setLayoutParams(layoutParams);
					}else{
					    holder.iv_goods3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                               
                                int width = holder.iv_goods3.getWidth();
                                ViewGroup.LayoutParams layoutParams = holder.iv_goods3.getLayoutParams();
                                layoutParams.height = width;
                                holder.iv_goods3.setLayoutParams(layoutParams);
                                holder.iv_goods3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
					}
					// Product text and buy-button views. ssGoodsMessage fills them on every bind.
					holder.tv_product_name =(TextView)convertView.findViewById(R.id.tv_product_name);
					holder.tv_main_price =(TextView)convertView.findViewById(R.id.tv_main_price);
					holder.tv_sub_price =(TextView)convertView.findViewById(R.id.tv_sub_price);
					holder.btnBuy = (ImageButton)convertView.findViewById(R.id.btn_buy);
				}
				if(obj.getInt("Type") == 4){
					convertView = inflater.inflate(R.layout.row_received_video,
							null);
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.tvList = (LinearLayout) convertView.findViewById(R.id.ll_layout);
					holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_video);
					holder.container_bubble = (RelativeLayout) convertView.findViewById(R.id.container_bubble);
				}
				// The tag lets recycled rows skip all findViewById calls.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			// Each binder catches its own JSONException, so a bad field leaves the row partly
			// filled rather than skipping the timestamp step below.
			if(obj.getInt("Type") == 0) {
				ssTextMessage(obj, holder, position);
			}
			if(obj.getInt("Type") == 1) {
				ssImageMessage(obj, holder, position);
			}
			if(obj.getInt("Type") == 2) {
				ssVoiceMessage(obj, holder, position,convertView,parent);
			}
			if(obj.getInt("Type") == 3) {
				ssGoodsMessage(obj, holder, position,convertView,parent);
			}
			if(obj.getInt("Type") == 4) {
				ssVideoMessage(obj, holder, position,convertView,parent);
			}
			
		}catch(JSONException je){
			je.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A Type this list has no row for (getItemViewType gives -1) shows as an empty row.
		if (convertView == null) {
			return new View(context);
		}
		
		TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
		try{
			// TimeStamp is in seconds and Date takes milliseconds. For example, 1500 becomes
			// 1500000 ms.
			long timeStamp = obj.getLong("TimeStamp");
			Date date = new Date(timeStamp*1000);
			// The first row always shows its time header.
			if (position == 0) {
				timestamp.setText(DateUtils.getTimestampString(date));
				timestamp.setVisibility(View.VISIBLE);
			} else {
				// 两条消息时间离得如果稍长，显示时间
				JSONObject prevMessage = getItem(position-1);
				long prevTimeStamp = prevMessage.getLong("TimeStamp");
			
				// The header is hidden only when DateUtils.isCloseEnough judges the two stamps
				// close. Both are passed in seconds, as stored. If TimeStamp is missing, the catch
				// leaves the header visibility as the recycled row last had it.
				if (prevMessage == null || !DateUtils.isCloseEnough(timeStamp, prevTimeStamp)) {
					timestamp.setText(DateUtils.getTimestampString(date));
					timestamp.setVisibility(View.VISIBLE);
				} else {
					timestamp.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {		
		}
		return convertView;
	}

	/**
	 * Shared by every adapter instance for the life of the process. 0 means no product image width
	 * has been measured yet.
	 */
	private static int productImgWidth = 0;

	/**
	 * Builds a coloured nickname line and appends Content with emoji spans from SmileUtils. For
	 * nickname "abc" and content "hi" the bubble shows "abc\nhi", with "abc\n" in grey. The host
	 * gets the orange title with a prefix. If a JSON read fails, the title and content stay empty
	 * and the avatar is not loaded.
	 */
	private void ssTextMessage(JSONObject json, ViewHolder holder, int position) {
		SpannableString sp  = new SpannableString("");  
		
		String messageContent = "";
		String userTitle = "";
		try {
			messageContent = json.getString("Content");
			String fromUserGlobalId = json.getString("From");
			// hostGlobalId may be null; equals then gives false and the sender is shown as a
			// normal user.
			if (fromUserGlobalId.equals(hostGlobalId)) {
				userTitle= String.format("[主持人]%s\n",json.getJSONObject("User").getString("nickname"));
				sp = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(250, 100, 0)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				 
			}else{
				userTitle= String.format("%s\n",json.getJSONObject("User").getString("nickname"));
				sp  = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(146, 146, 146)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// into(ImageView) cancels any earlier Picasso request for the same view, so a recycled
			// row does not later get the previous message's avatar.
			Picasso
			.with(context)
			.load(json.getJSONObject("User").getString("avatar_url"))
			.into(holder.iv_avatar);
		} catch (JSONException e1) {}
		
		Spannable span = SmileUtils.getSmiledText(context, messageContent);
		
		// TextUtils.concat keeps the spans of both parts: the colour on the title and the emoji
		// images in the content.
		CharSequence merged = TextUtils.concat(sp, span);
		 holder.tv.setText(merged, TextView.BufferType.SPANNABLE);
		
	}

	
	/**
	 * Opens the full-screen viewer with the whole URL list, starting at index.
	 */
	private void showImageView(ArrayList<String> urls, int index){
		Intent intent =   new Intent(activity, ImageViewActivity.class); 
		intent.putExtra("urls",urls);
		intent.putExtra("index", index);
		activity.startActivity(intent);
	}
	
	/**
	 * Shows up to three "Images" and hides the unused slots. It then wires the buy button to the
	 * product detail screen and formats the price for the current currency. A JSONException at any
	 * step stops binding, and later fields keep the values of the recycled row.
	 */
	private void ssGoodsMessage(final JSONObject json, final ViewHolder holder, int position,View convertView,final ViewGroup parent) {
		
		try {
			JSONArray images = json.getJSONArray("Images");
			
			ArrayList<String> urls = new ArrayList<String>();
			for (int i = 0; i < images.length(); i++) {
				urls.add(images.getString(i));
				
			}
			// Copied into a final list so the three click listeners can capture it; each opens the
			// viewer at its own slot's index.
			final ArrayList<String> finalUrls = new ArrayList<String>(urls);
			 
			// Center-crops to the first image view's current size, no larger than the source, and is
			// used for all three images. A 600x600 source shown in a 300x300 view gives x = y = 150;
			// a 64x64 source in that view is kept whole, and the view's centerCrop scales it up.
			Transformation transformation = new Transformation() {

				@Override 
				public Bitmap transform(Bitmap source) {
					int width = Math.min(holder.iv_goods1.getWidth(), source.getWidth());
							
		            int height = Math.min(holder.iv_goods1.getHeight(), source.getHeight());
		            // This runs on Picasso's thread and may come before the row's first layout;
		            // an unmeasured view keeps the whole image.
		            if (width == 0 || height == 0) {
		                return source;
		            }

		            int x = (source.getWidth() - width)/2;
		            int y = (source.getHeight() - height)/2;

		            Bitmap result = Bitmap.createBitmap(source, x, y, width, height);
		            // Picasso requires a transformation that returns a new bitmap to recycle its
		            // input. createBitmap can return the source itself when the crop covers the
		            // whole image, and then it must not be recycled.
		            if (result != source) {
		                source.recycle();
		            }
		            return result;
				}

				@Override
				public String key() {
					// Picasso adds this key to the URL to form the cache key for the cropped
					// result.
					return "transformation" + " squareCrop";
				}
			};

			
			if (images.length()>0) {
				holder.iv_goods1.setVisibility(View.VISIBLE);
				
				// A failing first load is swallowed here, so the click listener and the other two
				// images are still set up.
				try{
					Picasso
					.with(context)
					.load(images.getString(0))
					.placeholder(R.drawable.holder_product)
					.transform(transformation)
					.into(holder.iv_goods1);
				} catch(Exception e){	
				}
				holder.iv_goods1.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						showImageView(finalUrls, 0);
						
					}
				});
				
				
			}else{
				// INVISIBLE, not GONE, keeps the empty slot's space, so the remaining images keep
				// their position and size. Each branch sets visibility both ways, which resets
				// rows recycled from a product with more images.
				holder.iv_goods1.setVisibility(View.INVISIBLE);
			}
			if (images.length()>1) {
				holder.iv_goods2.setVisibility(View.VISIBLE);
				Picasso
				.with(context)
				.load(images.getString(1))
				.placeholder(R.drawable.holder_product)
				.transform(transformation)
				.into(holder.iv_goods2);
				
				holder.iv_goods2.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						showImageView(finalUrls, 1);
						
					}
				});
				
			}else{
				holder.iv_goods2.setVisibility(View.INVISIBLE);
			}
			if (images.length()>2) {
				holder.iv_goods3.setVisibility(View.VISIBLE);
				Picasso
				.with(context)
				.load(images.getString(2))
				.placeholder(R.drawable.holder_product)
				.transform(transformation)
				.into(holder.iv_goods3);
				holder.iv_goods3.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						showImageView(finalUrls, 2);
						
					}
				});
			}else{
				holder.iv_goods3.setVisibility(View.INVISIBLE);
			}
			
			// Captured as final for the buy button's listener.
			final int goodsId = json.getInt("Goods");
			// start product detail activity
			holder.btnBuy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the goods id, the full product JSON as text and the activity's
					// live-show JSON. activity.json must be non-null when the button is tapped.
					Intent intent = new  Intent(parent.getContext(),  ProductDetailActivity.class);
					intent.putExtra("goodsId", goodsId);
					intent.putExtra("json", json.toString());
					intent.putExtra("jsonLiveShow", activity.json.toString());
					parent.getContext().startActivity(intent, null);
				}
			});
			
			// With Price 12.5 and "CNY", the main price reads "包邮价 ￥12.5", with the label grey and
			// the price orange, and the sub price is cleared. Any other currency shows "$12.5" and
			// sets the sub price to "预估人民币 " plus PriceRMB. String.valueOf turns 12.0 into "12.0".
			if(currency.equals("CNY")){
				// Read only as a check: a missing PriceRMB throws before any price text is set.
				json.getString("PriceRMB");
				// The sub price is set on every bind so a recycled row never keeps an older
				// estimate.
				holder.tv_sub_price.setText("");
				String productName = json.getString("Content");
				 
				holder.tv_product_name.setText(productName);
				
				SpannableString mainPrice= new SpannableString(String.format("￥%s", String.valueOf(json.getDouble("Price"))));
				mainPrice.setSpan(new ForegroundColorSpan(Color.rgb(250, 100, 0)), 0, mainPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				SpannableString sp = new SpannableString("包邮价 ");
				sp.setSpan(new ForegroundColorSpan(Color.rgb(69, 69, 69)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				CharSequence merged = TextUtils.concat(sp, mainPrice);
				holder.tv_main_price.setText(merged, TextView.BufferType.SPANNABLE);
			}else{
				String subPrice = json.getString("PriceRMB");
				holder.tv_sub_price.setText(String.format("预估人民币 %s",subPrice));
				String productName = json.getString("Content");
				 
				holder.tv_product_name.setText(productName);
				
				SpannableString mainPrice= new SpannableString(String.format("$%s", String.valueOf(json.getDouble("Price"))));
				mainPrice.setSpan(new ForegroundColorSpan(Color.rgb(250, 100, 0)), 0, mainPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				SpannableString sp = new SpannableString("包邮价 ");
				sp.setSpan(new ForegroundColorSpan(Color.rgb(69, 69, 69)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				
				CharSequence merged = TextUtils.concat(sp, mainPrice);
				holder.tv_main_price.setText(merged, TextView.BufferType.SPANNABLE);
			}
			
				
		} catch (JSONException e1) {
		}		
		
		
	}
	

	/**
	 * Content holds the image URL. The nickname line goes to tv_usernick, and the picture is
	 * loaded scaled down to the view's width. A tap opens the viewer with that single URL.
	 */
	private void ssImageMessage(JSONObject json, ViewHolder holder, int position) {
		

		SpannableString sp  = new SpannableString("");  
		String userTitle = "";
		String messageContent = "";
		try {
			messageContent = json.getString("Content");
			String fromUserGlobalId = json.getString("From");
			if (fromUserGlobalId.equals(hostGlobalId)) {
				userTitle= String.format("[主持人]%s\n",json.getJSONObject("User").getString("nickname"));
				sp = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(250, 100, 0)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				 
			}else{
				userTitle= String.format("%s\n",json.getJSONObject("User").getString("nickname"));
				sp  = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(146, 146, 146)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			Picasso
			.with(context)
			.load(json.getJSONObject("User").getString("avatar_url"))
			.into(holder.iv_avatar);	
			
		 
			final String src = json.getString("Content");  
			Transformation transformation = new Transformation() {

				@Override 
				public Bitmap transform(Bitmap source) {
					int bitmapWidth = source.getWidth();
					int bitmapheight = source.getHeight();
					int width = holder.iv_pic.getWidth();
					// The view is still unmeasured (width 0) when the bitmap comes before the row's
					// first layout; the bitmap then keeps its size.
					if(width > 0 && bitmapWidth>width){
						// Keeps the aspect ratio. A 1200x800 bitmap in a 600-wide view gives
						// newHeight = (800/1200)*600 = 400, so the result is 600x400.
						int newHeight =  (int) (((double)bitmapheight/ (double)bitmapWidth) * width);

						Bitmap result = Bitmap.createScaledBitmap(source, width, newHeight, false);
						if (result != source) {
							source.recycle();
						}
						return result;
					}else{
						// A bitmap no wider than the view, or loaded before layout, keeps its own
						// size. The result != source check covers the case where the call returns
						// the input itself.
						Bitmap result = Bitmap.createScaledBitmap(source, bitmapWidth, bitmapheight, false);
						if (result != source) {
							source.recycle();
						}
						return result;
					}
				}

				@Override
				public String key() {
					// Picasso adds this key to the URL to form the cache key for the scaled
					// result.
					return "transformation" + " desiredWidth";
				}
			};
			
			Picasso
			.with(context)
			.load(src)
			.transform(transformation)
			.into(holder.iv_pic);
			
			holder.iv_pic.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					ArrayList<String> urls = new ArrayList<String>();
					urls.add(src);
					int index = 0;
					Intent intent =   new Intent(activity, ImageViewActivity.class); 
					intent.putExtra("urls",urls);
					intent.putExtra("index", index);
					activity.startActivity(intent);
					
				}
			});
			
		} catch (JSONException e1) {
		}
		
		SmileUtils.getSmiledText(context, messageContent);
		// 设置内容

		holder.tv_usernick.setText(sp, TextView.BufferType.SPANNABLE);
		
	}


	/**
	 * Sets the nickname line and avatar. The play button opens VideoPlayerActivity with the
	 * "Video" URL, and "VideoThumbnail" is drawn as the play button's background.
	 */
	private void ssVideoMessage(JSONObject json, ViewHolder holder, int position,View convertView,final ViewGroup parent) {
		
		
		

		SpannableString sp  = new SpannableString("");  
		String userTitle = "";
		String messageContent = "";
		try {
			String fromUserGlobalId = json.getString("From");
			if (fromUserGlobalId.equals(hostGlobalId)) {
				userTitle= String.format("[主持人]%s\n",json.getJSONObject("User").getString("nickname"));
				sp = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(250, 100, 0)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				 
			}else{
				userTitle= String.format("%s\n",json.getJSONObject("User").getString("nickname"));
				sp  = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(146, 146, 146)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}


			// Captured as final for the play button's click listener.
			final String url = json.getString("Video");

			 
			holder.btn_play.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parent.getContext(),VideoPlayerActivity.class);
					intent.putExtra("url", url);
					parent.getContext().startActivity(intent, null);
					
				}
			});
			Picasso
			.with(context)
			.load(json.getJSONObject("User").getString("avatar_url"))
			.into(holder.iv_avatar);	
			
			
			
			// The row's holder keeps the target: Picasso holds a Target only weakly.
			Picasso
			.with(context)
			 .load(json.getString("VideoThumbnail"))
			 .into(holder.thumbTarget = new Target() { 
			   @Override 
			   public void onBitmapFailed(Drawable errorDrawable) {
				   
				  
			   }

			   @Override
			   public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				   // The loaded thumbnail replaces the button's background instead of setting an
				   // image source.
				   BitmapDrawable bdrawable = new BitmapDrawable(bitmap);
				   holder.btn_play.setBackground(bdrawable);
				  
				  
			   }

			   @Override
			   public void onPrepareLoad(Drawable placeHolderDrawable) {
	               
			   }
			  });
			
		} catch (JSONException e1) {
		}
		
		SmileUtils.getSmiledText(context, messageContent);
		// 设置内容

		holder.tv_usernick.setText(sp, TextView.BufferType.SPANNABLE);
		
	}

	
	/**
	 * Shows the nickname line and "Length" followed by two quote marks, so 5 shows as 5''. The
	 * play button's listener is a VoicePlayClickListener that gets this adapter, the activity and
	 * the message JSON.
	 */
	private void ssVoiceMessage(JSONObject json, ViewHolder holder, int position,View convertView,final ViewGroup parent) {
		SpannableString sp  = new SpannableString("");  
		String messageContent = "";
		try {
			String fromUserGlobalId = json.getString("From");
			if (fromUserGlobalId.equals(hostGlobalId)) {
				String userTitle= String.format("[主持人]%s\n",json.getJSONObject("User").getString("nickname"));
				sp = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(250, 100, 0)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				 
			}else{
				String userTitle= String.format("%s\n",json.getJSONObject("User").getString("nickname"));
				sp  = new SpannableString(userTitle);
				sp.setSpan(new ForegroundColorSpan(Color.rgb(146, 146, 146)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			int voiceLength = json.getInt("Length");
			holder.tv_voiceLength.setText(String.format("%d''", voiceLength));
			
			// Read only as a check: a missing Content throws before the play listener and avatar
			// are set.
			json.getString("Content");
			 
			
			holder.btn_play_voice.setOnClickListener(new VoicePlayClickListener(holder.btn_play_voice, 
					this, activity, json));
						
			Picasso
			.with(context)
			.load(json.getJSONObject("User").getString("avatar_url"))
			.into(holder.iv_avatar);	
		} catch (JSONException e1) {
		}
		
		SmileUtils.getSmiledText(context, messageContent);
		// 设置内容
		holder.tv_usernick.setText(sp, TextView.BufferType.SPANNABLE);
		
	}
	
	



	/**
	 * Static, so it holds no reference to the adapter. Which fields are non-null depends on the
	 * layout inflated for the row's Type, and each binder touches only its own. thumbTarget keeps
	 * a strong reference to the video thumbnail's Target.
	 */
	public static class ViewHolder {
		LinearLayout ll_container;
		ImageView iv_avatar;
		TextView tv_usernick;
		TextView tvTitle;
		LinearLayout tvList;
			
		ImageView iv;
		TextView tv;
		ProgressBar pb;
		ImageView staus_iv;
		RelativeLayout container_bubble;
		
		// 语音消息
		ImageView iv_read_status;
		ImageButton btn_play_voice;
		TextView tv_voiceLength;
		// 图片
		ImageView iv_pic;
		
		ImageButton iv_goods1;
		ImageButton iv_goods2;
		ImageButton iv_goods3;
		TextView tv_product_name;
		TextView tv_main_price;
		TextView tv_sub_price;
		ImageButton btnBuy;
		
		ImageButton btn_play;
		Target thumbTarget;
		TextView size;
		TextView tv_file_name;
		TextView tv_file_size;
		TextView tv_file_download_state;
		LinearLayout container_status_btn;
		// 发出消息是否送达
		TextView tv_delivered;
		// 是否已读回执
		TextView tv_ack;
	}



	@Override
	public JSONObject getItem(int position) {
		// Gives null when the list is null or position >= size. A negative position still throws
		// from List.get.
		return messages!=null? (position < messages.size() ? messages.get(position): null): null;
	}

	/**
	 * Queues a refresh and then a scroll to position, in that order; neither message is merged
	 * with one already queued.
	 */
	public void refreshSeekTo(int position) {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
			Message msg = handler.obtainMessage(HANDLER_MESSAGE_SEEK_TO);
			msg.arg1 = position;
			handler.sendMessage(msg);
		
	}

	
}
