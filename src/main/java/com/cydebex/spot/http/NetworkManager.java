/*
 * Runs queued HTTP requests on ten worker threads and hands each result to one registered
 * listener. Callers put requests in a shared queue that holds 40. addAPIRequest wakes the workers.
 * Each worker takes requests off the queue, sends them through one shared Httpconnection and wraps
 * the NetworkResponse in an AppEvent. A worker that finds the queue empty clears its flag and
 * calls onThreadCall, which blocks it on its own monitor until notifyThreads wakes it. Session
 * cookies from a 302 reply are kept and sent with later GET requests.
 */
package com.cydebex.spot.http;

import android.content.Context;
import android.util.Log;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.io.LBSSSLSocketFactory;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.utils.LBSConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Implements ThreadCallback so that each PoolWorker can report back to this manager when it runs
 * out of work.
 */
public class NetworkManager implements ThreadCallback {
	/**
	 * Shared by all workers, which poll it without blocking; enqueue fails once QUEUE_SIZE
	 * requests are waiting.
	 */
	private Queue<Request<?>> mApiRequestQueue;
	/**
	 * Workers lock on this listener before delivering an event, so it must be set before the first
	 * request finishes.
	 */
	private AppEventListener mAppEventListener;
	private static final String TAG = "NetworkManager";

	private static final int QUEUE_SIZE = 40;
	/**
	 * One connection helper serves every worker; processRequest is synchronized, so only one
	 * request is sent at a time.
	 */
	private Httpconnection mHttpconnection;

	private static NetworkManager mNetworkManagerInstance;

	private ThreadPoolExecutor mPoolExecutor;
	/**
	 * Tasks that find both mWorksQueue's two slots and the maximum pool size in use are passed to
	 * this handler.
	 */
	private RejectedExecutionHandler mRejectionHandler = new RejectedExecutionHandelerImpl();
	private BlockingQueue<Runnable> mWorksQueue = new ArrayBlockingQueue<Runnable>(
			2);

	/**
	 * The loops in startQueueManager, notifyThreads and onThreadCall all assume exactly ten
	 * workers.
	 */
	private PoolWorker mPool[] = new PoolWorker[10];
	private WifiChangeReceiver receiver = new WifiChangeReceiver();
	/**
	 * While this is null, shutDownExecutor skips unregistering the receiver.
	 */
	private LBSApplication appData;

	/**
	 * Private so instances come only from getSingletonInstance; the executor is created later, in
	 * startQueueManager.
	 */
	private NetworkManager() {
		mApiRequestQueue = new Queue<Request<?>>(QUEUE_SIZE);
		mHttpconnection = new Httpconnection();
	}

	public synchronized void setAppEventListener(
			AppEventListener mAppEventListener) {
		this.mAppEventListener = mAppEventListener;
	}

	/**
	 * Creates the single instance on first use; synchronized so two threads calling at once can't
	 * each create one.
	 */
	public static synchronized NetworkManager getSingletonInstance() {
		if (mNetworkManagerInstance == null)
			mNetworkManagerInstance = new NetworkManager();
		return mNetworkManagerInstance;
	}

	/**
	 * Builds a new executor on every call and gives it ten new PoolWorker objects. addAPIRequest
	 * calls this again after shutDownExecutor has shut the old executor down.
	 */
	public void startQueueManager()  {

		mPoolExecutor = new ThreadPoolExecutor(LBSConstants.Parameters.CORE_POOL_SIZE,
				LBSConstants.Parameters.MAX_POOL_SIZE, LBSConstants.Parameters.KEEP_ALIVE_TIME, TimeUnit.SECONDS,
				mWorksQueue, mRejectionHandler);

		// Lets core threads also end after the keep-alive time when idle, instead of living as
		// long as the executor.
		mPoolExecutor.allowCoreThreadTimeOut(true);
		
		
		// The executor runs each PoolWorker's run() on one of its own threads, but getId() inside
		// run() returns the PoolWorker object's id, which is the value onThreadCall matches
		// against mPool.
		for (int i = 0; i < 10; i++) {
			mPool[i] = new PoolWorker(NetworkManager.this);
			mPoolExecutor.execute(mPool[i]);
		}
	}

	/**
	 * Sets every worker's flag before waking it, so a worker returning from wait in onThreadCall
	 * enters its loop again. The monitor must be held for notifyAll, else
	 * IllegalMonitorStateException is thrown.
	 */
	private void notifyThreads() {
		for (int i = 0; i < 10; i++) {
			mPool[i].mIsRunning = true;
			synchronized (mPool[i]) {
				mPool[i].notifyAll();
			}
		}

	}

	/**
	 * Returns false for a null request or when the queue already holds 40; otherwise wakes all
	 * workers and returns true. startQueueManager must have run first, since the executor is read
	 * here.
	 */
	public boolean addAPIRequest(Request<?> apiRequest) {
		if(mPoolExecutor.isShutdown()) {
			startQueueManager();
		}
		
		if (apiRequest != null && mApiRequestQueue.enqueue(apiRequest)) {
			notifyThreads();
			return true;
		} else
			return false;
	}

	/**
	 * Synchronized on the manager, so even with ten workers only one HTTP call is in flight and
	 * the Httpconnection fields are used by one thread at a time.
	 */
	public synchronized NetworkResponse processRequest(Request<?> apiRequest) {
		String url = apiRequest.getUrl();
		
		return mHttpconnection.makeHttpConnectionAndProcessData(url,
				apiRequest);
	}

	/**
	 * The Set-Cookie value saved from the last 302 reply, or null if none has been seen.
	 */
	public String getCookies() {
		return networkSessionCookies;
	}

	// Called by a worker thread when it finishes its jobs
	@Override
	public void onThreadCall(long threadId) {

		// This runs on the idle worker's own thread, so that worker is the one that blocks. If a
		// request arrived in the meantime, it skips the wait and resumes at once.
		for (int i = 0; i < 10; i++) {
			if (mPool[i].getId() == threadId) {
				try {
					synchronized (mPool[i]) {
						if (mApiRequestQueue.isEmpty()) {
							mPool[i].wait();
						}
						// Restores the flag the worker cleared, so that after this returns the
						// worker's while loop runs again.
						mPool[i].mIsRunning = true;
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public class PoolWorker extends Thread {
		/**
		 * Cleared by the worker when the queue is empty; set again by notifyThreads or
		 * onThreadCall.
		 */
		public boolean mIsRunning = true;

		private ThreadCallback mThreadCallBack;

		private PoolWorker(ThreadCallback threadCallback) {
			mThreadCallBack = threadCallback;
		}

		@Override
		public void run() {
			while (mIsRunning) {

				try {
					// The check and the removal are separate calls, so another worker may take the
					// last request in between; deQueue then returns null, which is skipped.
					if (!mApiRequestQueue.isEmpty()) {
						Request<?> baseApiRequest = mApiRequestQueue
								.deQueue();
						if (baseApiRequest != null) {
							// Canceled requests are dropped without any event reaching the
							// listener.
							if (!baseApiRequest.isCanceled()) {
								NetworkResponse networkResponse = processRequest(baseApiRequest);
								AppEvent appResponse = new AppEvent();
								appResponse.setApiResponse(networkResponse);
								appResponse.setBaseAPIRequest(baseApiRequest);
								// Locking the listener means it never gets two events at once from
								// these workers.
								synchronized (mAppEventListener) {
									mAppEventListener.appEventOccured(appResponse);
								}

							}
						}
					} else {
						// Idle: clear the flag and report to the manager, which may block this
						// thread until new work arrives.
						mIsRunning = false;
						if (null != mThreadCallBack)
							mThreadCallBack.onThreadCall(getId());
					}
				} catch (Exception e) {
					// An exception from a request or from the listener is printed, and the loop
					// goes on with the next request.
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Fields are shared across calls: cookies and redirectLocation persist between requests, while
	 * the client, stream and request objects are reset in the finally block.
	 */
	public class Httpconnection {
		private HttpPost post = null;
		private HttpEntityEnclosingRequestBase patch = null;
		private HttpGet get = null;
		private HttpClient httpClient = null;
		private InputStream inputStream = null;
		private String cookies = null;
		String redirectLocation = null;

		

		/**
		 * Creates a new client for each call, sends the request according to its method and lets
		 * handleResponse fill in the result. Failures are stored in the returned NetworkResponse
		 * rather than thrown.
		 */
		public NetworkResponse makeHttpConnectionAndProcessData(String url,
				Request<?> apiRequest) {
			NetworkResponse networkResponse = new NetworkResponse();
			HttpResponse httpresponse = null;
			try {
				httpClient = new DefaultHttpClient();

				// Sends https URLs on port 443 through LBSSSLSocketFactory, built over a KeyStore
				// of the platform's default type.
				httpClient
						.getConnectionManager()
						.getSchemeRegistry()
						.register(
								new Scheme("https",
										new LBSSSLSocketFactory(KeyStore
												.getInstance(KeyStore
														.getDefaultType())),
										443));
				if (apiRequest.getMethod() == Request.Method.POST) {
					post = new HttpPost(url);

					List<NameValuePair> urlEncodedParams = apiRequest
							.getParams();
					// Parameters go out as a UTF-8 form body; with none, the POST has no body.
					if (urlEncodedParams != null)
						post.setEntity(new UrlEncodedFormEntity(
								urlEncodedParams, HTTP.UTF_8));
					if (apiRequest.getHttpHeaders() != null)
						post.setHeaders(apiRequest.getHttpHeaders());

					// One value serves as both the connect timeout and the read timeout.
					HttpParams params = httpClient.getParams();
					params.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							apiRequest.getConnectionTimeOut());
					params.setParameter(CoreConnectionPNames.SO_TIMEOUT,
							apiRequest.getConnectionTimeOut());
					post.setParams(params);
					httpresponse = httpClient.execute(post);
					handleResponse(httpresponse, networkResponse);

				} else if (apiRequest.getMethod() == Request.Method.GET) {
					get = new HttpGet(url);
					HttpParams params = new BasicHttpParams();
					// Automatic redirects are off for GET, so a 302 reaches handleResponse, which
					// saves its Location and Set-Cookie.
					params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

					params.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							apiRequest.getConnectionTimeOut());
					params.setParameter(CoreConnectionPNames.SO_TIMEOUT,
							apiRequest.getConnectionTimeOut());
					get.setParams(params);

					if (apiRequest.getHttpHeaders() != null)
						get.setHeaders(apiRequest.getHttpHeaders());
					// Only the part before the first ';' of the saved cookie is sent, e.g.
					// "SID=abc; Path=/" becomes "SID=abc".
					if (cookies != null)
						get.setHeader("Cookie", cookies.split(";")[0]);
					httpresponse = httpClient.execute(get);
					handleResponse(httpresponse, networkResponse);
				} else if (apiRequest.getMethod() == Request.Method.PATCH) {
					patch = new CustomHttpPatch(url);
					if (apiRequest.getHttpHeaders() != null)
						patch.setHeaders(apiRequest.getHttpHeaders());
					// The request's prepared entity is sent as it is, with no form encoding.
					if (apiRequest.getHttpEntries() != null)
						patch.setEntity(apiRequest.getHttpEntries());
					HttpParams params = httpClient.getParams();
					params.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							apiRequest.getConnectionTimeOut());
					params.setParameter(CoreConnectionPNames.SO_TIMEOUT,
							apiRequest.getConnectionTimeOut());
					patch.setParams(params);
					httpresponse = httpClient.execute(patch);
					handleResponse(httpresponse, networkResponse);
				}

				else {
					// Any other method ends up in the IllegalArgumentException handler below.
					throw new IllegalArgumentException("Unknown request type.");
				}
			} catch (IllegalArgumentException e) {
				// This also catches the IllegalArgumentException thrown when building a request
				// from a malformed URL, hence the host-name message. An error code is set only if
				// a response had arrived.
				e.printStackTrace();
				if (httpresponse != null)
					networkResponse.setErrorCode(httpresponse.getStatusLine()
							.getStatusCode());
				networkResponse.setErrorMessage("Unknown Host.Please check Host Name.");
				networkResponse.setException(e);
			} catch (Exception e) {
				Log.e("", "Exception:: " + e);

				e.printStackTrace();

				if (httpresponse != null)
					networkResponse.setErrorCode(httpresponse.getStatusLine()
							.getStatusCode());
				if (e instanceof SSLProtocolException)
					networkResponse
							.setErrorMessage("Invalid Secure Connection Certificate");
				else if (e instanceof SocketTimeoutException) {
					// Set only for a connect or read timeout, so callers can tell it apart from
					// other failures that get the same message.
					networkResponse.statusCode = 600;
					networkResponse
							.setErrorMessage("Please check your internet connection");
				} else
					networkResponse
							.setErrorMessage("Please check your internet connection");

				networkResponse.setException(e);

			} finally {

				if (httpClient != null) {
					// Releases the connection and its sockets; the next call builds a new client
					// anyway.
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}

				// Closes the stream handleResponse opened for a 200 or 422 body; a failure to
				// close is only printed.
				if (inputStream != null) {
					try {
						inputStream.close();
						inputStream = null;
					} catch (Exception e) {
						e.printStackTrace();
						inputStream = null;
					}
				}
				post = null;
				get = null;
				patch = null;
			}
			return networkResponse;
		}

		/**
		 * Records the status as the response code and then, depending on the status, sets an error
		 * code and message or reads the body. Statuses not listed fall to the default case, which
		 * gives a general connection message.
		 */
		private void handleResponse(HttpResponse httpresponse,NetworkResponse networkResponse)
				throws IllegalStateException, IOException {
			if (httpresponse != null && httpresponse.getStatusLine() != null) {
				if (networkResponse != null)
					networkResponse.setResponseCode(httpresponse
							.getStatusLine().getStatusCode());

				Log.e("", "Error Code---------------------- "
						+ httpresponse.getStatusLine().getStatusCode());
				switch (httpresponse.getStatusLine().getStatusCode()) {

				// Only 200 stores the body as response data; a 200 with no entity keeps only the
				// response code.
				case 200:
					HttpEntity entity = httpresponse.getEntity();
					if (entity != null) {
						inputStream = entity.getContent();
						networkResponse.setResponseData(readDataFromStream(inputStream));
						networkResponse.setResponseCode(200);
						networkResponse.setErrorMessage("Successful");
					}
					break;

				// 201 and 204 are reported through the error code even though the message says
				// successful, and no body is read.
				case 201:
					if (networkResponse != null) {
						networkResponse.setErrorCode(201);
						networkResponse.setErrorMessage("Successful");
					}
					break;
				case 204:
					if (networkResponse != null) {
						networkResponse.setErrorCode(204);
						networkResponse.setErrorMessage("Successful");
					}
					break;
				case 401:
					if (networkResponse != null) {
						networkResponse.setErrorCode(401);
						networkResponse
								.setErrorMessage("Please check the login credentials");
					}
					break;
				case 500:
					if (networkResponse != null) {
						networkResponse.setErrorCode(500);
						networkResponse
								.setErrorMessage("Internal Server Error. Please try again later.");
					}
					break;
				// Saves the redirect target and the Set-Cookie value, the latter also in the
				// manager so getCookies returns it; the message is cleared to null.
				case 302:

					redirectLocation = httpresponse.getFirstHeader("Location")
							.getValue();
					if (redirectLocation != null) {

						networkResponse.setResponseCode(302);
						networkResponse.setErrorMessage(null);

						Header customHeader = httpresponse
								.getFirstHeader("Set-Cookie");
						if (customHeader != null) {
							cookies = customHeader.getValue();
							networkSessionCookies = cookies;
						}
					}
					break;

				case 403:
					if (networkResponse != null) {
						networkResponse.setErrorCode(httpresponse
								.getStatusLine().getStatusCode());
						networkResponse.setErrorMessage("Please Enter valid URL");
					}
					break;

				case 404:
					if (networkResponse != null) {
						networkResponse.setErrorCode(404);
						networkResponse
								.setErrorMessage("The operation couldnt be completed.");
					}
					break;
				case 405:
					if (networkResponse != null) {
						networkResponse.setErrorCode(405);
						networkResponse
								.setErrorMessage("Server API not available. Please try again later.");
					}
					break;
				// The body of a 422 is kept as response data so callers can read what the server
				// sent; no message is set.
				case 422:
					if (networkResponse != null){
						networkResponse.setErrorCode(422);
						HttpEntity errorEntity = httpresponse.getEntity();
						if (errorEntity != null) {
							inputStream = errorEntity.getContent();
							networkResponse.setResponseData(readDataFromStream(inputStream));
						}
					}
						
					break;
					
				default:
					if (networkResponse != null) {
						networkResponse.setErrorCode(httpresponse
								.getStatusLine().getStatusCode());
						networkResponse
								.setErrorMessage("Please check your internet connection");
					}
				}
			}
		}

		/**
		 * Copies the whole stream in 16 KB chunks until read returns -1. The stream stays open for
		 * makeHttpConnectionAndProcessData to close.
		 */
		private byte[] readDataFromStream(InputStream stream) throws IOException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] data = new byte[16384]; 

			int size;

			while ((size = stream.read(data, 0, data.length)) != -1) { 

				output.write(data, 0, size); 
				output.flush();

			}

			return output.toByteArray();
		}
	}

	private String networkSessionCookies;

	/**
	 * shutdownNow interrupts the workers, so those waiting in onThreadCall exit. Requests still in
	 * mApiRequestQueue are kept, and the next addAPIRequest starts a new pool that serves them.
	 */
	public void shutDownExecutor() throws InterruptedException {
		if(appData!=null)
			unregisterReciever(appData.getApplicationContext());
		if(mPoolExecutor!=null)
			mPoolExecutor.shutdownNow();
	}

	/**
	 * Gives callers direct access to the shared queue, for example to clear it with emptyQueue.
	 */
	public Queue<Request<?>> getApiRequestQueue() {
		return mApiRequestQueue;
	}
	private void unregisterReciever(Context applicationContext) {
		NetworkUtil.unregisterNetworkStateReciever(applicationContext, receiver);
	}

}
