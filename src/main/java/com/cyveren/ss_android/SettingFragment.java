/*
 * Binds the profile screen's views and click handlers in onActivityCreated, then keeps them
 * current from onResume, where refresh rewrites the nickname and asks Picasso to load the avatar
 * into a shared Target. That Target fills both the blurred backdrop and the round avatar, then
 * invalidates the blur. Sharing runs through onShareClicked, which opens a Share popup, and
 * shareGlobalId, which loads the avatar again as a thumbnail and sends a WeChat webpage message to
 * a chat or to Moments. User data is read from LoginUser.getCurrentUser() at each use rather than
 * cached.
 */
package com.cyveren.ss_android;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fivehundredpx.android.blur.BlurringView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.model.LoginUser;
import com.cyveren.ss_android.widget.Share;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Profile tab. Shows the current user's nickname, global ID and avatar, and opens the other
 * screens through the host activity's startActivityForResult. Request codes are REQUEST_MY_SETTING
 * for settings, the same 1 for addresses, REQUEST_WEB_ACTIVITY for web pages and
 * REQUEST_BASIC_SETTING for basic settings, so results reach the activity's onActivityResult, not
 * this fragment.
 */
public class SettingFragment extends Fragment {

	private TextView tv_setting_nickname;
	private ImageView iv_avatar;
	private RoundedImageView iv_setting_avantar_circle;
	private TextView tv_setting_uid;
	private BlurringView blurringView;
	private RelativeLayout cell_AddressList;
	/**
	 * Receives the avatar for the backdrop and the round avatar. It is held in a field because
	 * Picasso keeps only a weak reference to a Target. It is built in onActivityCreated, which
	 * runs before refresh first uses it from onResume.
	 */
	private Target target;
	/** The share's avatar load, kept for the same reason. */
	private Target shareTarget;
	private Button btn_all_order;
	private Button btn_unfinished_order;
	private Button btn_unshiped_order;
	private Button btn_finished_order;
	private FrameLayout container_share;
	/**
	 * Spinner shown while a share thumbnail loads; a new one is created for each share and
	 * cancelled by either Picasso callback.
	 */
	ProgressDialog m_pDialog;
	private RelativeLayout cell_faq;
	private Share shareView;

	private final static String TAG = "Setting Fragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}
	
	/**
	 * The avatar arrives asynchronously and reaches the views only through target. Because this
	 * runs on every onResume, changes made in the settings screens appear on return.
	 */
	void refresh(){
		tv_setting_nickname.setText(LoginUser.getCurrentUser().getNickname());
		Picasso.with(getActivity()).load(LoginUser.getCurrentUser().getAvatarUrl()).into(target);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are found here because getView() is only available after onCreateView has returned
		// its layout.
		final ImageButton btnMySetting = (ImageButton) getView().findViewById(
				R.id.btn_my_setting);
		cell_AddressList = (RelativeLayout) getView().findViewById(
				R.id.adressCell);
		
		iv_avatar = (ImageView) getView().findViewById(R.id.iv_setting_avantar);
		blurringView = (BlurringView) getView().findViewById(R.id.blurring_view);
		iv_setting_avantar_circle = (RoundedImageView) getView().findViewById(R.id.iv_setting_avantar_circle);
		iv_setting_avantar_circle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAvantarClicked(v);
			}
		});
		
		tv_setting_nickname = (TextView) getView().findViewById(R.id.tv_setting_nickname);
		tv_setting_uid = (TextView) getView().findViewById(R.id.tv_setting_uid);
		// The blur view draws a blurred copy of iv_avatar, so it has to be invalidated whenever
		// that image changes, as target's callback does.
		blurringView.setBlurredView(iv_avatar);
		// The global ID is set once here, while the nickname is rewritten by refresh on every
		// resume.
		tv_setting_uid.setText(LoginUser.getCurrentUser().getGlobalID());
		btnMySetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMySettingClicked(v);
			}
		});

		cell_AddressList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnAdrressListClicked(v);
			}
		});
		// The order buttons, share container and FAQ cell are looked up through the activity's
		// view tree rather than getView(). All four order buttons share onOrderClicked, which
		// picks the page by view id.
		btn_unfinished_order = (Button)getActivity().findViewById(R.id.btn_unfinished_order);
		btn_unfinished_order.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onOrderClicked(v);
				
			}
		});
		container_share =  (FrameLayout)getActivity().findViewById(R.id.container_share);
		container_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   onShareClicked(v);
			}
		});
		
		btn_all_order = (Button)getActivity().findViewById(R.id.btn_all_order);
		btn_all_order.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onOrderClicked(v);
				
			}
		});
		btn_unshiped_order = (Button)getActivity().findViewById(R.id.btn_unshiped_order);
		btn_unshiped_order.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onOrderClicked(v);
				
			}
		});
		btn_finished_order = (Button)getActivity().findViewById(R.id.btn_finished_order);
		btn_finished_order.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onOrderClicked(v);
				
			}
		});
		cell_faq = (RelativeLayout) getActivity().findViewById(R.id.faqCell);
		cell_faq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onHelpClicked(v);
			}
		});
		// Empty onPrepareLoad and onBitmapFailed leave whatever image the views already show.
		target = new Target() {
			@Override
			public void onPrepareLoad(Drawable drawable) {
			}
			@Override
			public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // One drawable is shared by the backdrop and the circle, so both always show the
                // same bitmap.
                final BitmapDrawable bdrawable = new BitmapDrawable(bitmap);
				// Posting to the main looper keeps the view changes on the UI thread, whichever
				// thread delivers the callback.
				new Handler(Looper.getMainLooper()).post(new Runnable(){

					@Override
					public void run() 
					{				
						iv_avatar.setImageDrawable(bdrawable);
						blurringView.invalidate();
						iv_setting_avantar_circle.setImageDrawable(bdrawable);
					}
					
				});
			}
			@Override
			public void onBitmapFailed(Drawable drawable) {
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	public void onMySettingClicked(View view) {
		Intent intent = new Intent(getActivity(), MySettingActivity.class);
		getActivity().startActivityForResult(intent, Constant.REQUEST_MY_SETTING);
	}

	public void onHelpClicked(View view) {
		Intent intent = new Intent(getActivity(),WebActivity.class);
		intent.putExtra("url", "http://www.vendor.example/m_b_faq.html");
		intent.putExtra("title", "帮助&反馈");
		getActivity().startActivityForResult(intent, Constant.REQUEST_WEB_ACTIVITY);
	}

	/**
	 * Maps each order button to its order-list page. A view whose id matches none of the four
	 * launches the web screen with only the title extra.
	 */
	public void onOrderClicked(View view) {
		Intent intent = new Intent(getActivity(),WebActivity.class);
		if(view.getId() == R.id.btn_unfinished_order)
			intent.putExtra("url", "http://app.vendor.example/mobile/orders/shipping");
		else if(view.getId() == R.id.btn_all_order)
			intent.putExtra("url", "http://app.vendor.example/mobile/orders");
		else if(view.getId() == R.id.btn_unshiped_order)
			intent.putExtra("url", "http://app.vendor.example/mobile/orders/shipped");
		else if(view.getId() == R.id.btn_finished_order)
			intent.putExtra("url", "http://app.vendor.example/mobile/orders/finished");
		intent.putExtra("title", "订单管理");
		getActivity().startActivityForResult(intent,Constant.REQUEST_WEB_ACTIVITY);
	}

	public void btnAdrressListClicked(View view) {
		Intent intent = new Intent(getActivity(), AddressListActivity.class);
		getActivity().startActivityForResult(intent, 1);
	}
	
	public void onAvantarClicked(View view) {

		Intent intent = new Intent(getActivity(), BasicSettingActivity.class);
		getActivity().startActivityForResult(intent, Constant.REQUEST_BASIC_SETTING);
	}
	/**
	 * A new Share popup is built on every click; its two WeChat choices differ only in the
	 * toMoment flag they pass on.
	 */
	public void onShareClicked(View v){
		shareView = new Share(getActivity()); 
		shareView.setOnWxFriendClickedListener(new Share.OnWxFriendClickedListener() {
			@Override
			public void onWxFriendClicked() {
				shareGlobalId(false);
			}
		});
		shareView.setOnWxMomentClickedListener(new Share.OnWxMomentClickedListener() {
			@Override
			public void onWxMomentClicked() {
				shareGlobalId(true);
			}
		});
		shareView.show(v, getActivity());
	}
	/**
	 * Nothing is sent until the avatar bitmap loads. If the load fails, the spinner is dismissed
	 * and no message goes to WeChat.
	 */
	private void shareGlobalId(final boolean toMoment)
	{
		m_pDialog = new  ProgressDialog(getActivity());
		m_pDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle("提示");
		m_pDialog.setMessage("准备分享...");
		m_pDialog.show();
		// Assigning the anonymous Target to shareTarget inside the call keeps it strongly
		// reachable until Picasso calls back.
		Picasso.with(getActivity()).load(LoginUser.getCurrentUser().getAvatarUrl()).into(shareTarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
				String description = String.format("我是%s，我的店秀号是：%s，我在店秀等你",LoginUser.getCurrentUser().getNickname(),LoginUser.getCurrentUser().getGlobalID());
				String title = "我在店秀做直播代购，快来跟我一起逛街吧";
				String url=String.format("http://app.vendor.example/mobile/users/shopping_shows?global_id=%s",LoginUser.getCurrentUser().getGlobalID());
				IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);

				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				// Moments posts reuse the title as their description. Chat shares get the personal
				// text with nickname and global ID.
				msg.description = toMoment?title:description;
				// The options object is handed to the compression helper, and its outWidth and
				// outHeight are logged afterwards.
				BitmapFactory.Options options = new BitmapFactory.Options();
				msg.thumbData = SSHelper.getCompressedImageDataForWeiXin(bitmap, options);
				Log.d(TAG,String.format("fro weixin :width:%d,height:%d",options.outWidth,options.outHeight));
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				// The same flag that chose the description picks the scene: Timeline for Moments,
				// Session for a chat.
				req.scene = toMoment ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				// The spinner is cancelled on the main thread before the request is handed to
				// WeChat.
				new Handler(Looper.getMainLooper()).post(new Runnable(){

					@Override
					public void run() 
					{							  
						m_pDialog.cancel();
					}
					
				});
				api.sendReq(req);
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
				new Handler(Looper.getMainLooper()).post(new Runnable(){

					@Override
					public void run() 
					{							  
						m_pDialog.cancel();
					}
					
				});
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {

			}
		});

	}
	
	/**
	 * Appends the current time in milliseconds to the type, e.g. "webpage" at 12345 ms gives
	 * "webpage12345", so successive requests get distinct strings. A null type yields the bare
	 * timestamp.
	 */
	private String buildTransaction(final String type)
	{
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
