/*
 * Loads an image into a LoaderImageView on a background thread. doInBackground first looks in a
 * file cache. On a miss it downloads the image over HTTP, adding basic auth when an API key is
 * set, decodes it at a reduced sample size and stores a PNG copy in the cache. onPostExecute sets
 * the bitmap only if the view still exists and still points to this task, so a view reused for
 * another image keeps its newer request.
 */
package com.cydebex.spot.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.cydebex.spot.ui.components.LoaderImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
  /**
   * A weak reference, so a pending task does not keep the view alive.
   */
  private WeakReference<LoaderImageView> mImageViewReference;
  private String mApiKey;
  public String url;

  public BitmapWorkerTask(LoaderImageView imageView, String apiKey) {
    this.mImageViewReference = new WeakReference<LoaderImageView>(imageView);
    this.mApiKey = apiKey;
  }

  @Override
  protected Bitmap doInBackground(Object... params) {
    // Expected params, in order: cache directory, URL, requested width and requested height as
    // Integer. Other types throw ClassCastException.
    String cacheDir = (String) params[0];
    url = (String) params[1];
    int reqWidth = (Integer) params[2];
    int reqHeight = (Integer) params[3];

    // logic for caching support
    File cDir = new File(cacheDir);
    FileCache cache = new FileCache(cDir);
    cache.initialize();
    
    Cache.Entry entry = cache.get(url);
    if(entry != null) {
      // A cache hit is decoded as stored, with no sample size, since stored data was already
      // reduced on download.
      return BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
    }
    Bitmap bmp = null;
    try {
      bmp = getImageBitmap(url, reqWidth, reqHeight);
    } catch (IOException e) {
      // On a failed download bmp stays null, so nothing is cached and no image is set.
      e.printStackTrace();
    }  

    // Put the bitmap data to cache
    if (null != bmp) {
      Cache.Entry e = new Cache.Entry();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
      e.data = baos.toByteArray();

      FileCache writecache = new FileCache(cDir);
      writecache.initialize();
      writecache.put(url, e);
    }

    return bmp;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    if (isCancelled()) {
      // Results from a cancelled task are dropped.
      bitmap = null;
    }

    if (mImageViewReference != null && bitmap != null) {
      final LoaderImageView imageView = mImageViewReference.get();
      if (imageView != null) {
        if (this == imageView.getBitmapWorkerTask()) {
          imageView.setImageBitmap(bitmap);
        }
      }
    }
  }

  private Bitmap getImageBitmap(String url, int reqWidth, int reqHeight) throws IOException {
    Bitmap bm = null;
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    // The download is read once: it is buffered from the mark so the bounds pass can be rewound.
    InputStream stream = new BufferedInputStream(getStream(url));
    // The mark limit lets reset succeed however much the bounds pass read, though the buffer may
    // hold the whole image.
    stream.mark(Integer.MAX_VALUE);
    BitmapFactory.decodeStream(stream, null, options);
    stream.reset();
    options.inSampleSize = getScale(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    bm = BitmapFactory.decodeStream(stream, null, options);
    stream.close();
    return bm;
  }

  private InputStream getStream(String address) throws IllegalStateException, IOException {
    DefaultHttpClient client = new DefaultHttpClient();
    HttpGet request = new HttpGet(address);

    // Set basic authentication header
    if (mApiKey != null) {
      // The API key is sent as the username with an empty password.
      request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(mApiKey, ""),
          "UTF-8", false));
    }

    HttpResponse response = client.execute(request);
    return response.getEntity().getContent();
  }

  /**
   * Calculate sample size required to decode image size the target size
   */
  private static int getScale(BitmapFactory.Options options, int width, int height) {
    final int imageHeight = options.outHeight;
    final int imageWidth = options.outWidth;
    int scaleSize = 1;

    // Calculate scale size
    if (imageHeight > height || imageWidth > width) {
      // Calculate ratios of actual dimension to required dimension.
      final int heightRatio = Math.round((float) imageHeight / (float) height);
      final int widthRatio = Math.round((float) imageWidth / (float) width);

      // Choose the smallest ratio as scale factor
      scaleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

    }

    return scaleSize;
  }
}
