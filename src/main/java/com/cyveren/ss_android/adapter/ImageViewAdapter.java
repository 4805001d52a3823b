/*
 * Pages through a list of image URLs, each page a zoomable PhotoView filled by Picasso.
 * instantiateItem builds and adds the view, and destroyItem removes it. The view itself is the
 * page key, which isViewFromObject compares by identity. One progress view from the activity fades
 * in after a delay while a page loads. It fades out when the bitmap arrives or the load fails.
 */
package com.cyveren.ss_android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cyveren.ss_android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageViewAdapter extends PagerAdapter{
    private List<String> mUrls;
    private Activity mActivity;

   

    public ImageViewAdapter(Activity activity, List<String> data){
       this.mActivity = activity;
       this.mUrls = data;
       // The activity's layout must hold this view, because every page load animates it.
       this.progress = activity.findViewById(R.id.image_load_progress);
        
    }

    @Override
   public boolean isViewFromObject(View view, Object o) {
       // The key returned by instantiateItem is the page view itself, so identity is enough.
       return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        final PhotoView photoView = new PhotoView(container.getContext());
        // The fade-in waits PROGRESS_DELAY (300 ms), so a load that finishes sooner cancels it
        // before it shows.
        this.progress.animate().setStartDelay(PROGRESS_DELAY).alpha(1.0f);
        
        // The page keeps its target in its tag: Picasso holds a Target only weakly.
        Target target = new Target(){

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
	    		// A failed load only hides the indicator, and the page stays blank.
	    		ImageViewAdapter.this.progress.animate().alpha(0.0f);
				
			}

			@Override
			public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom source) {
	    		photoView.setImageDrawable(new BitmapDrawable(bm));
	    		// Cancelling first stops a delayed fade-in that is still pending from running
	    		// after the fade-out.
	    		ImageViewAdapter.this.progress.animate().cancel();
	    		ImageViewAdapter.this.progress.animate().alpha(0.0f);
				
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				
			}
			
		};
        photoView.setTag(target);
        // The target is stored in the tag before the load starts, so it stays reachable for the
        // whole load.
        Picasso.with(mActivity).load(mUrls.get(position)).into(target);
        
        // Now just add PhotoView to the pager and return it
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return photoView;
    }
    private static final long PROGRESS_DELAY = 300L;
    
    public View progress;  
    
}
