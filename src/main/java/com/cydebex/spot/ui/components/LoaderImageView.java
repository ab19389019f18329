package com.cydebex.spot.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cydebex.spot.io.BitmapWorkerTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * An ImageView that loads its bitmap in the background from a URL.
 */
public class LoaderImageView extends ImageView {

    /**
     * Target decode size passed to the loader; stays 0 when no attributes are given or in the
     * layout editor.
     */
    private int mWidth;

    private int mHeight;
    /** Handle to the Bitmap Loader */
    private WeakReference<BitmapWorkerTask> mBitmapWorkerRef;
    /** Handles to the View layout dimensions */
    private static final int[] ATTRS_DIMEN = {
        android.R.attr.layout_width,
        android.R.attr.layout_height
    };

    public LoaderImageView(Context context) {
        this(context, null);
    }

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(getContext(), attrs);
    }

    /**
     * Reads the requested layout dimensions, falling back to the screen size.
     * @param context
     * @param attrs null if no attributes were specified
     */

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            // Don't run the code if in the layout editor
            // the RenderContext does not to have real images to show
        } else {
            if (attrs != null) {
            	// dimension
                TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS_DIMEN);
                // Wrap_content and match_parent are not pixel dimensions, so they fall back to -1
                // here and then to the screen size.
                try { mWidth = ta.getDimensionPixelSize(0, -1); }
                catch (UnsupportedOperationException e) { mWidth = -1; }
                try { mHeight = ta.getDimensionPixelSize(1, -1); }
                catch (UnsupportedOperationException e) { mHeight = -1; }
                ta.recycle();

                // Screen size is used if either side is not a positive pixel size, replacing both
                // values.
                if (mWidth <= 0 || mHeight <= 0) {
                    // Set the dimension to that of the screen
                    Point screenSize = getScreenDimensions(context);
                    mWidth = screenSize.x;
                    mHeight = screenSize.y;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
	private static Point getScreenDimensions(Context context) {
        Point screenSize = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);

        return screenSize;
    }



    public void setImageUrl(String url, String apiKey) {
        
        // A null url starts nothing, and neither does the same url as the load still in progress.
        if (url != null && cancelPotentialWork(url)) {

            // Use a local task
            BitmapWorkerTask loader = new BitmapWorkerTask(this, apiKey);
            // Held weakly so the view does not keep a finished task alive; once collected, the
            // next request is treated as having no load in progress.
            mBitmapWorkerRef = new WeakReference<BitmapWorkerTask>(loader);

            // Execute the background loading task; the internal cache serves while external
            // storage is unavailable
            File cacheDir = getContext().getExternalCacheDir();
            loader.execute((cacheDir != null ? cacheDir : getContext().getCacheDir()).getPath(), url, mWidth, mHeight);
        }
    }

    /**
     * Returns true if the current download has been canceled or if there
     * was no download in progress on this image view.
     * Returns false if the download in progress deals with the same url.
     *
     * @param urlData url that should be loaded into the ImageView
     * @return True if the previous request has been cancelled and a new request should be issued.
     */
 
	private boolean cancelPotentialWork(String urlData) {
		BitmapWorkerTask loaderTask = getBitmapWorkerTask();

		if (loaderTask != null) {
			String bitmapUrlData = loaderTask.url;
			// A different url cancels the running task and lets the new load start.
			if (!urlData.equals(bitmapUrlData)) {
				loaderTask.cancel(true);
			} else {
				return false;
			}
		}
		// The same work is not already in progress
		return true;
	}

    /**
     *
     * @return an instance of download task
     */
	public BitmapWorkerTask getBitmapWorkerTask() {
		return mBitmapWorkerRef == null ? null : mBitmapWorkerRef.get();
	}
}
