/* Stand-in for the image cropper library's CropImageView (the library is not served): shows an
 * image with its oval crop frame drawn over it and crops it. With a fixed
 * aspect ratio the crop is the centred square of the image, else the whole image. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
	private static final String TAG = "CropImageView";

	public enum CropShape { OVAL }

	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF frame = new RectF();
	private volatile Bitmap bitmap;
	private volatile boolean fixedAspectRatio;
	private CropShape cropShape;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setCropShape(CropShape cropShape) {
		this.cropShape = cropShape;
		invalidate();
	}

	public void setFixedAspectRatio(boolean fixedAspectRatio) {
		this.fixedAspectRatio = fixedAspectRatio;
		invalidate();
	}

	/** Loads the image at uri through the content resolver and shows it (nothing when it fails). */
	public void setImageUri(Uri uri) {
		Bitmap loaded = null;
		if (uri != null) {
			InputStream in = null;
			try {
				in = getContext().getContentResolver().openInputStream(uri);
				loaded = in == null ? null : BitmapFactory.decodeStream(in);
				if (loaded == null) {
					Log.w(TAG, "cannot decode " + uri);
				}
			} catch (IOException e) {
				Log.w(TAG, "cannot open " + uri, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
						// nothing to do
					}
				}
			}
		}
		bitmap = loaded;
		setImageBitmap(loaded);
	}

	/**
	 * A new bitmap with the crop: the centred square of side min(width, height) with a fixed
	 * aspect ratio, else a copy of the whole image; null when no image is loaded. May be called
	 * from a background thread.
	 */
	public Bitmap getCroppedImage() {
		Bitmap source = bitmap;
		if (source == null) {
			return null;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		int x = 0;
		int y = 0;
		if (fixedAspectRatio) {
			int side = Math.min(width, height);
			x = (width - side) / 2;
			y = (height - side) / 2;
			width = side;
			height = side;
		}
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, x, y, width, height);
		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		cropped.setPixels(pixels, 0, width, 0, 0, width, height);
		return cropped;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable drawable = getDrawable();
		if (bitmap == null || drawable == null || cropShape != CropShape.OVAL
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		// the crop area in the drawable's units (the image's), then where the image matrix shows it
		float width = drawable.getIntrinsicWidth();
		float height = drawable.getIntrinsicHeight();
		if (fixedAspectRatio) {
			float side = Math.min(width, height);
			frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		} else {
			frame.set(0, 0, width, height);
		}
		getImageMatrix().mapRect(frame);
		frame.offset(getPaddingLeft(), getPaddingTop());
		float inset = framePaint.getStrokeWidth() / 2;
		frame.inset(inset, inset);
		canvas.drawOval(frame, framePaint);
	}
}
