/*
 * Wraps a SurfaceHolder so that drawing goes to an off-screen ARGB_8888 bitmap instead of straight
 * to the surface. Most methods forward to the wrapped holder. lockCanvas allocates a bitmap the
 * size of the screen canvas and hands out a canvas over it. unlockCanvasAndPost then copies that
 * bitmap onto the screen canvas and posts it. Each lock must be followed by an unlock that passes
 * back the canvas the lock returned.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class DoubleBufferSurfaceHolder implements SurfaceHolder {

    private SurfaceHolder surfaceHolder;
    /**
     * Set by each lock and posted by the next unlock; it holds the real surface canvas while
     * callers draw into bufferCanvas.
     */
    private Canvas screenCanvas = null;
    private Canvas bufferCanvas = null;
    private Bitmap buffer = null;

    private static int instanceCount;

    public DoubleBufferSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;

    }

    @Override
    public void addCallback(Callback callback) {
        surfaceHolder.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        surfaceHolder.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return surfaceHolder.isCreating();
    }

    @Override
    public void setType(int i) {
        surfaceHolder.setType(i);
    }

    @Override
    public void setFixedSize(int i, int i1) {
        surfaceHolder.setFixedSize(i, i1);
    }

    @Override
    public void setSizeFromLayout() {
        surfaceHolder.setSizeFromLayout();
    }

    @Override
    public void setFormat(int i) {
        surfaceHolder.setFormat(i);
    }

    @Override
    public void setKeepScreenOn(boolean b) {
        surfaceHolder.setKeepScreenOn(b);
    }

    @Override
    public Canvas lockCanvas() {
        screenCanvas = surfaceHolder.lockCanvas();

        // A null canvas from the holder is passed straight back, just as an unwrapped holder would
        // return it.
        if (screenCanvas == null) {
            return screenCanvas;
        }

        try {
            // A new bitmap is made on every lock. If allocation fails, the caller gets the screen
            // canvas and draws on it directly.
            buffer = Bitmap.createBitmap(screenCanvas.getWidth(), screenCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            return bufferCanvas;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        return screenCanvas;
    }

    @Override
    public Canvas lockCanvas(Rect rect) {
        screenCanvas = surfaceHolder.lockCanvas(rect);

        try {
            buffer = Bitmap.createBitmap(screenCanvas.getWidth(), screenCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            return bufferCanvas;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        return screenCanvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Identity check: only the canvas that lockCanvas handed out triggers the copy. Any other
        // canvas, including a screen canvas returned after a failed allocation, is posted as it
        // is.
        if (canvas == bufferCanvas) {
            screenCanvas.drawBitmap(buffer, new Matrix(), new Paint());
            surfaceHolder.unlockCanvasAndPost(screenCanvas);
        } else {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public Rect getSurfaceFrame() {
        return surfaceHolder.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return surfaceHolder.getSurface();
    }

    public void drawBuffer(Canvas canvas) {
        // buffer stays null until a lock has allocated one, so nothing is drawn before that.
        if (buffer != null) {
            canvas.drawBitmap(buffer, new Matrix(), new Paint());
        }
    }
}
