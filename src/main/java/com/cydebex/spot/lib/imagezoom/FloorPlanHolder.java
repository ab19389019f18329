/*
 * Downloads a floor plan image and any zone map images, each on its own AsyncTask Worker, and
 * stacks every image loaded so far as layers in the ImageViewTouch. Each worker first looks for a
 * copy cached on external storage under the URL's hash code. Otherwise it fetches the image over
 * HTTP, sending the API key as the Basic-auth user name, then saves the image and decodes the
 * saved file. All workers share one URL-to-Drawable map. cancelLoading sets a flag, cancels the
 * workers and drops the map, and after that loadFloor starts nothing.
 */
package com.cydebex.spot.lib.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Environment;

import com.cydebex.spot.io.LBSSSLSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

class FloorPlanHolder {
    private ImageViewTouch mFloorPlan;
    private String mFloor_url;
    
    /**
     * Zone map URLs; null when the floor-only constructor is used.
     */
    private ArrayList<String> mZoneMapUrlList;
    /**
     * Every worker started by loadFloor, kept so cancelLoading can cancel them.
     */
    private ArrayList<Worker> mWorkerList;
    
    /**
     * URL to decoded image, written by every worker; its whole contents become the layers, and
     * cancelLoading sets it to null.
     */
    private HashMap<String, Drawable> mDrawableMap;
    private ImageLoadListener mImageLoad;
    
    // user name
    private String mApiKey;
    private Context context;

    /**
     * Set only by cancelLoading and never reset, so a cancelled holder cannot load again.
     */
    private boolean mIsCancel;

    public FloorPlanHolder(String floor, ArrayList<String> zone, ImageViewTouch floorPlan, String api, Context context) {
        mFloorPlan = floorPlan;
        mFloor_url = floor;
        mZoneMapUrlList = zone;
        mDrawableMap = new HashMap<String, Drawable>();
        mWorkerList = new ArrayList<Worker>();
        mApiKey = api;
        this.context = context;
    }
    
    /**
     * With a null zone list, loadFloor starts just the floor worker.
     */
    public FloorPlanHolder(String floor, ImageViewTouch floorPlan, String api, Context context) {
        this(floor, null, floorPlan, api, context);
    }

    public void setImageLoaderListener(ImageLoadListener imageLoad) {
        mImageLoad = imageLoad;
    }
    
    /**
     * Workers run concurrently and each one that finishes redraws with all layers present by then,
     * so the view and listener can be updated several times per call.
     */
    public void loadFloor() {
        if (mFloor_url != null && !mIsCancel) {
            Worker worker = new Worker();
            worker.execute(mFloor_url);
            mWorkerList.add(worker);
        }
        
        if (mZoneMapUrlList != null && !mIsCancel) {
            for (String url : mZoneMapUrlList) {
                Worker worker = new Worker();
                mWorkerList.add(worker);
                worker.execute(url);
            }
        }
    }

    /**
     * Used only for the target of a 302: a fresh client with no auth header and none of the
     * 30-second timeouts set in getStream.
     */
    private HttpResponse getHttpResponse(String url)
            throws ClientProtocolException, IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpResponse response = client.execute(get);
        return response;
    }

    private class Worker extends AsyncTask<String, Void, Drawable[]> {
        @Override
        protected Drawable[] doInBackground(String... params) {
            Drawable[] drawables = null;
            try {
               
                String filename = params[0];
                // The cache name comes from the URL's String.hashCode(), so the same URL always
                // maps to the same file in saved_images.
                String path = Environment.getExternalStorageDirectory().toString()+ "/Android/data/"+context.getPackageName()+ "/saved_images/"  + filename.hashCode() + ".jpg";
                File file = new File(path);
                Drawable drawable = null;
                boolean existFile =file.exists();
                
                if(existFile) {
                	drawable = Drawable.createFromPath(file.getAbsolutePath());
                	// A cached file that cannot be decoded falls back to downloading, which
                	// overwrites it.
                	if(drawable == null) {
               	 		drawable = getImageBitmap(params[0]);
               	 	}
                } else {
                	    drawable = getImageBitmap(params[0]);
                }
               
                // A null map means cancelLoading already ran, so nothing is added and the result
                // stays null.
                if (drawable != null && mDrawableMap != null) {
                    mDrawableMap.put(params[0], drawable);
                    // The array holds every image loaded so far, not just this one: after the
                    // floor and one zone finish, its size is 2. Its order follows HashMap
                    // iteration, not load order.
                    drawables = new Drawable[mDrawableMap.size()];
                    Set<String> keys = mDrawableMap.keySet();
                    int index = 0;
                    for (String key : keys) {
                        drawables[index++] = mDrawableMap.get(key);
                    }
                }
            } catch (IOException e) {
                // Any of these failures leaves drawables null, so onPostExecute reports false.
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            return drawables;
        }

        protected void onPostExecute(Drawable[] result) {
            // A failed load reports false to the listener. A cancelled worker never gets here.
            if (result != null && !mIsCancel) {
                LayerDrawable layer = new LayerDrawable(result);
                mFloorPlan.setImageDrawable(layer);
                // The zoom scale returns to 1.0 each time the layer set is replaced.
                mFloorPlan.zoomTo(1.0f, 500);
                if (mImageLoad != null) {
                    mImageLoad.onImageLoaded(true);
                }
            } else {
                if (mImageLoad != null) {
                    mImageLoad.onImageLoaded(false);
                }
            }

        }

        //return an image from a URL
        private Drawable getImageBitmap(String url) throws IOException,
                KeyManagementException, UnrecoverableKeyException,
                IllegalStateException, NoSuchAlgorithmException,
                KeyStoreException {

            // Null when no API key is set, which yields a null drawable and a false report.
            InputStream stream = getStream(url);
            if (stream == null) {
                return null;
            }
            
            //storage 에 저장된 이미지가 없는 경우에 자동으로 저장
            BitmapFactory.Options options;
            String saved_image_path = Environment.getExternalStorageDirectory().toString()+ "/Android/data/"+context.getPackageName()+ "/saved_images";
            File saved_image_dirs = new File(saved_image_path);
            
            // mkdirs creates the whole saved_images path on the first download.
            if (!saved_image_dirs.exists()) {
                saved_image_dirs.mkdirs();
            }
            
            String filename = "" + url.hashCode()+".jpg";

            File file = new File(saved_image_dirs, filename);
            // Opening the stream creates or truncates the cache file before decoding; if decoding
            // fails, nothing is written to it.
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            options = new BitmapFactory.Options();
            // inScaled false keeps the downloaded pixel size instead of scaling it for screen
            // density.
            options.inScaled = false;

            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap != null) {
                
                int TEXTURE_MAX_SIZE = 1500;
                
                // Only the height is capped at 1500 and the width is kept, so a 2000x3000 image is
                // stored as 2000x1500.
                if(bitmap.getHeight() >= TEXTURE_MAX_SIZE) {
                    int bitmapWidth = bitmap.getWidth();
                    Bitmap saveBitmapSmall = Bitmap.createScaledBitmap(bitmap, bitmapWidth, TEXTURE_MAX_SIZE, false);
                    // Saved as PNG, whose lossless compression ignores the quality value 90.
                    saveBitmapSmall.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                }
            }

            stream.close();
            fileOutputStream.close();
            
            // The drawable is read back from the saved file, so it reflects the resize above.
            Drawable d = Drawable.createFromPath(file.getAbsolutePath());
            return d;
        }
       
        private InputStream getStream(String url) throws IllegalStateException, IOException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        	
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpresponse;
            
            // Registers https on port 443 with the default SSLSocketFactory before the request is
            // sent.
            SchemeRegistry schreg = httpclient.getConnectionManager().getSchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            Scheme sch = new Scheme("https", socketFactory, 443);
            schreg.register(sch);
            
            HttpGet getRequest = new HttpGet(url);

			if (mApiKey == null) {
				return null;
			}
            
            // The API key is the Basic-auth user name, with an empty password.
            Header credential = BasicScheme.authenticate(new UsernamePasswordCredentials(mApiKey, ""), "UTF-8", false);
            getRequest.addHeader(credential);
            
            HttpParams params = new BasicHttpParams();
            // Automatic redirects are off so that a 302 reaches the check below; connect and read
            // timeouts are 30000 ms each.
            params.setParameter("http.protocol.handle-redirects", false);
            params.setParameter("http.connection.timeout", 30000);
            params.setParameter("http.socket.timeout", 30000);
            getRequest.setParams(params);
            
            httpresponse = httpclient.execute(getRequest);
            
            // Only one 302 hop is followed. Any other status returns its body as is, which is then
            // handed to the decoder.
            if(httpresponse.getStatusLine().getStatusCode() == 302) {
                Header [] headers = httpresponse.getHeaders("Location");
     
                if(headers != null && headers.length > 0) {
                    Header header = headers[0];
                    String redirectedUrl = header.getValue();
     
                    httpresponse = getHttpResponse(redirectedUrl);
                }
            }
            
            InputStream instream = httpresponse.getEntity().getContent();
            return instream;
        }
        
       
        
    }

    /**
     * A worker still in its background step after this finds the map null and returns null.
     */
    public void cancelLoading() {
        mIsCancel = true;
        if (mWorkerList != null) {
            for (Worker worker : mWorkerList) {
                worker.cancel(true);
            }
            mWorkerList.clear();
        }
        
        if (mDrawableMap != null) {
            mDrawableMap.clear();
            mDrawableMap = null;
        }
    }

}
