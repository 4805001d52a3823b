/* Stand-in for the ActionSheet library's ActionSheet (the library is not served): a fragment that
 * covers the activity with a dimmed background and shows a column of buttons at the bottom, the
 * other buttons first and the cancel button last. Its views are built in code from getActivity(),
 * since callers may hand the builder the application context. */
package com.baoyz.actionsheet;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ActionSheet extends Fragment {
	private static final String ARG_CANCEL_TITLE = "cancel_title";
	private static final String ARG_OTHER_TITLES = "other_titles";
	private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";
	private static final String DEFAULT_TAG = "actionSheet";
	private static final int BACKGROUND_COLOR = 0x88000000;

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private ActionSheetListener listener;
	private boolean dismissed;

	public ActionSheet() {
	}

	/**
	 * This stub ignores the context and keeps only the fragment manager, unlike the library's
	 * builder, which also keeps the context.
	 */
	public static Builder createBuilder(Context context, FragmentManager fm) {
		return new Builder(fm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle args = getArguments();
		String cancelTitle = args.getString(ARG_CANCEL_TITLE);
		String[] otherTitles = args.getStringArray(ARG_OTHER_TITLES);
		final boolean cancelableOnTouchOutside = args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true);
		int pad = dp(context, 8);

		FrameLayout root = new FrameLayout(context);
		root.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.setBackgroundColor(BACKGROUND_COLOR);
		root.setClickable(true);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelableOnTouchOutside) {
					dismiss(true);
				}
			}
		});

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(pad, pad, pad, pad);
		panel.setClickable(true); // a tap between the buttons is not a tap outside
		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		if (otherTitles != null) {
			for (int i = 0; i < otherTitles.length; i++) {
				final int index = i;
				Button button = new Button(context);
				button.setText(otherTitles[i]);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dismissed) {
							return;
						}
						if (listener != null) {
							listener.onOtherButtonClick(ActionSheet.this, index);
						}
						dismiss(false);
					}
				});
				panel.addView(button, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		Button cancel = new Button(context);
		cancel.setText(cancelTitle);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(true);
			}
		});
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cancelParams.topMargin = pad;
		panel.addView(cancel, cancelParams);
		// Here the sheet appears and goes at once, while the library slides the panel in and fades
		// the background.
		return root;
	}

	/** Removes the sheet once and tells the listener. */
	private void dismiss(boolean isCancel) {
		if (dismissed) {
			return;
		}
		dismissed = true;
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.beginTransaction().remove(this).commit();
		}
		if (listener != null) {
			listener.onDismiss(this, isCancel);
		}
	}

	private static int dp(Context context, int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	public static class Builder {
		private final FragmentManager fragmentManager;
		private String cancelButtonTitle;
		private String[] otherButtonTitles;
		private boolean cancelableOnTouchOutside = true;
		private String tag = DEFAULT_TAG;
		private ActionSheetListener listener;

		private Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			cancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			otherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		/** Adds the sheet over android.R.id.content under the builder's tag and commits. */
		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_TITLE, cancelButtonTitle);
			args.putStringArray(ARG_OTHER_TITLES, otherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside);
			ActionSheet sheet = new ActionSheet();
			sheet.setArguments(args);
			sheet.listener = listener;
			fragmentManager.beginTransaction().add(android.R.id.content, sheet, tag).commit();
			return sheet;
		}
	}
}
