/* Stand-in for the blur library's BlurringView (the library is not served): draws a blurred copy
 * of another view, where that view is, under a light translucent veil. The blur is a cheap one:
 * the view is drawn into a bitmap of 1/8 its size and scaled back up with filtering. */
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BlurringView extends View {
	private static final int DOWNSAMPLE = 8;
	private static final int OVERLAY_COLOR = Color.argb(0x55, 0xFF, 0xFF, 0xFF);

	private final Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect destination = new Rect();
	private final int[] blurredLocation = new int[2];
	private final int[] ownLocation = new int[2];
	private View blurredView;
	private Bitmap small;
	private Canvas smallCanvas;
	private boolean drawing;

	public BlurringView(Context context) {
		this(context, null);
	}

	public BlurringView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBlurredView(View blurredView) {
		this.blurredView = blurredView;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View view = blurredView;
		// drawing is set while the blurred view draws, in case this view is inside it
		if (view == null || drawing || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		int smallWidth = Math.max(1, view.getWidth() / DOWNSAMPLE);
		int smallHeight = Math.max(1, view.getHeight() / DOWNSAMPLE);
		if (small == null || small.getWidth() != smallWidth || small.getHeight() != smallHeight) {
			small = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
			smallCanvas = new Canvas(small);
		}
		small.eraseColor(Color.TRANSPARENT);
		smallCanvas.save();
		smallCanvas.scale(smallWidth / (float) view.getWidth(), smallHeight / (float) view.getHeight());
		smallCanvas.translate(-view.getScrollX(), -view.getScrollY());
		drawing = true;
		try {
			view.draw(smallCanvas);
		} finally {
			drawing = false;
			smallCanvas.restore();
		}

		// scale back up over the place where the blurred view is, seen from this view
		view.getLocationInWindow(blurredLocation);
		getLocationInWindow(ownLocation);
		int left = blurredLocation[0] - ownLocation[0];
		int top = blurredLocation[1] - ownLocation[1];
		destination.set(left, top, left + view.getWidth(), top + view.getHeight());
		canvas.drawBitmap(small, null, destination, scalePaint);
		canvas.drawColor(OVERLAY_COLOR);
	}
}
