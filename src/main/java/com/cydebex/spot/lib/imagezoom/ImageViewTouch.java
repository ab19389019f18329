package com.cydebex.spot.lib.imagezoom;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cydebex.spot.response.CalibrationPoint;

import java.util.ArrayList;

/**
 * Zoomable floor plan. Zoom, pan, fling and double-tap zoom come from the ImageViewZoom library;
 * this class adds what the floor plans use: the image-to-view mapping in mScaleParams
 * (view = image * scale + offset, x and y apart), loading through FloorPlanHolder, and tap
 * listeners that receive where the user tapped.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    /** Image to view: x on screen = x * xScale + xOffset, and the same for y. */
    public static class ScaleParams {
        public float xScale = 1f;
        public float yScale = 1f;
        public float xOffset;
        public float yOffset;
    }

    public interface OnImageViewTouchSingleTapListener
            extends it.sephiroth.android.library.imagezoom.ImageViewTouch.OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed(float x, float y);

        @Override
        default void onSingleTapConfirmed() {
        }
    }

    public interface OnImageViewTouchDoubleTapListener
            extends it.sephiroth.android.library.imagezoom.ImageViewTouch.OnImageViewTouchDoubleTapListener {
        void onDoubleTap(MotionEvent event);

        @Override
        default void onDoubleTap() {
        }
    }

    public ScaleParams mScaleParams = new ScaleParams();
    /** Size of the image in the units that point coordinates use; 0 takes the drawable's size. */
    protected int imageWidth;
    protected int imageHeight;
    protected CalibrationPoint[] calibrationPoints;

    private OnImageViewTouchSingleTapListener mSingleTap;
    private OnImageViewTouchDoubleTapListener mDoubleTap;
    private FloorPlanHolder mHolder;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDisplayType(DisplayType.FIT_TO_SCREEN);
    }

    public void UpdateScaleParams() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        int width = imageWidth > 0 ? imageWidth : d.getIntrinsicWidth();
        int height = imageHeight > 0 ? imageHeight : d.getIntrinsicHeight();
        RectF shown = getBitmapRect();
        if (shown == null || width <= 0 || height <= 0) {
            return;
        }
        mScaleParams.xScale = shown.width() / width;
        mScaleParams.yScale = shown.height() / height;
        mScaleParams.xOffset = shown.left;
        mScaleParams.yOffset = shown.top;
    }

    /** The library fits only images set as a drawable, so one given by Uri is handed on as one. */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    /** Loads the floor image (and zone overlays) as layers; the listener hears when it ends. */
    public void loadMap(String url, ArrayList<String> zones, String apiKey,
            ImageLoadListener listener) {
        cancelMapLoading();
        mHolder = new FloorPlanHolder(url, zones, this, apiKey, getContext());
        mHolder.setImageLoaderListener(listener);
        mHolder.loadFloor();
    }

    public void cancelMapLoading() {
        if (mHolder != null) {
            mHolder.cancelLoading();
            mHolder = null;
        }
    }

    @Override
    public void setMaxScale(float maxScale) {
        super.setMaxScale(maxScale);
    }

    @Override
    public void setMinScale(float minScale) {
        super.setMinScale(minScale);
    }

    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, (long) durationMs);
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        mSingleTap = listener;
    }

    public void setDoubleTapListener(OnImageViewTouchDoubleTapListener listener) {
        mDoubleTap = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mSingleTap != null) {
            mSingleTap.onSingleTapConfirmed(e.getX(), e.getY());
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    protected GestureDetector.OnGestureListener getGestureListener() {
        return new GestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Heard before the zoom starts, so the tap maps through the scale it was made at.
                if (mDoubleTap != null) {
                    mDoubleTap.onDoubleTap(e);
                }
                return super.onDoubleTap(e);
            }
        };
    }
}
