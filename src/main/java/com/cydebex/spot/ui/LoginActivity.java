/*
 * Login screen: it checks the entered e-mail and password, then tests internet reachability on a
 * worker thread. Only after that does it send a login request to a server chosen from preferences.
 * Control runs from onLoginEvent to a background DNS check, then to networkHandler on the main
 * thread, then to login, then to loginToServer, and ends in one of two asynchronous response
 * listeners. Success stores the API key, marks the app logged in and opens VenueListActivity.
 * mIsCancel, set by back or destroy, suppresses error dialogs and blocks that navigation for late
 * responses. On first launch the screen also asks for storage permission.
 */
package com.cydebex.spot.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.request.LoginRequest;
import com.cydebex.spot.response.LoginResponse;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.ui.components.PasswordFilter;
import com.cydebex.spot.ui.components.UserNameFilter;
import com.cydebex.spot.utils.LBSUtil;
import com.cydebex.spot.utils.MpermissionManager;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static login marker. It is reset to false every time this form is created and set to true
	 * only in startVenueScreen.
	 */
	public static boolean isLogin = false;
	public static final String SETTINGS_FRAGMENT = "settings_fragment";
	private ImageButton mSettings_button;
	private EditText mUserNameEV, mPasswordEV;
	private Button mLogin_button;
	private LoginRequest mLoginRequest;
	/**
	 * Becomes true once the user backs out or the activity is destroyed. Checked by showError and
	 * by the success branch so that late responses do nothing visible.
	 */
	private boolean mIsCancel;
	private final Logger log = Logger
			.getLogger(com.cydebex.spot.ui.MapActivity.class);

	/**
	 * Override method from activity classes
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drop this instance when it was only brought to the front of an existing task
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		// Entering the form always clears both the static flag and the application's logged-in
		// state.
		isLogin = false;
		LBSApplication.getInstance().setLoggedIn(false);

		mIsCancel = false;
		setContentView(R.layout.activity_login);

		mUserNameEV = (EditText) findViewById(R.id.userNameEV);
		// Password input gets a 20-character length limit plus PasswordFilter. setFilters replaces
		// any filters set earlier, so both go in one array. The username field is restricted
		// through its key listener instead.
		InputFilter[] passwordFilters = new InputFilter[2];
		passwordFilters[0] = new InputFilter.LengthFilter(20);
		UserNameFilter userNameFilter = new UserNameFilter();
		mUserNameEV.setKeyListener(userNameFilter);

		mPasswordEV = (EditText) findViewById(R.id.passwordEV);
		PasswordFilter passwordFilter = new PasswordFilter();
		passwordFilters[1] = passwordFilter;
		mPasswordEV.setFilters(passwordFilters);

		mLogin_button = (Button) findViewById(R.id.login_btn);
		mLogin_button.setTypeface(LBSUtil
				.getRobotoMediumFont(getApplicationContext()));
		mLogin_button.setOnClickListener(this);
		mSettings_button = (ImageButton) findViewById(R.id.settngs_btn);
		mSettings_button.setOnClickListener(this);

		TextView loginProb = (TextView) findViewById(R.id.login_prob);
		loginProb.setClickable(true);
		loginProb.setMovementMethod(LinkMovementMethod.getInstance());
		// The forgot-password link is built as HTML around a localized label. LinkMovementMethod
		// makes the anchor open on tap.
		String str = "<a href='https://us.spotserver.example/accounts/forgot_password'>"
				+ getString(R.string.login_problem).toString() + "</a>";
		loginProb.setText(Html.fromHtml(str));
		loginProb.setTypeface(LBSUtil
				.getRobotoLightFont(getApplicationContext()));
		mUserNameEV.setTypeface(LBSUtil
				.getRobotoLightFont(getApplicationContext()));
		mPasswordEV.setTypeface(LBSUtil
				.getRobotoLightFont(getApplicationContext()));

		final RelativeLayout actionHide = (RelativeLayout) findViewById(R.id.parent);
		// Tapping the background moves focus off the fields and dismisses the keyboard for both of
		// them.
		actionHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionHide.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mUserNameEV.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mPasswordEV.getWindowToken(), 0);

			}
		});

		// Keyboard follows focus: it is shown when the username field gains focus and hidden when
		// it loses it.
		mUserNameEV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(mUserNameEV, InputMethodManager.SHOW_IMPLICIT);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mUserNameEV.getWindowToken(), 0);
				}
			}
		});
		// Both text watchers recompute the login button's enabled state after every edit.
		mUserNameEV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				updateButtonState();
			}
		});
		mPasswordEV.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				updateButtonState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		mPasswordEV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(mPasswordEV, InputMethodManager.SHOW_IMPLICIT);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPasswordEV.getWindowToken(), 0);
				}

			}
		});

		mPasswordEV.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The hardware Enter key (on its key-down only) and the keyboard's Done action both
				// submit. Returning false lets the default editor handling still run.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						&& event.getAction() == KeyEvent.ACTION_DOWN)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					onLoginEvent();
				}
				return false;
			}
		});

		// With remember-me on, the stored username is prefilled. Otherwise the field is emptied.
		if (getApplication() instanceof LBSApplication) {
			LBSApplication lbsApplication = (LBSApplication) getApplication();
			if (lbsApplication.getRememberMeFlag()) {
				mUserNameEV.setText(lbsApplication.getUserName());
			} else {
				mUserNameEV.setText("");
			}
		}
		// Runs the first-run permission prompt after the UI is set up.
		getPermissionPopUp();

	}

	/**
	 * The button is enabled only when both fields are non-empty. For example, username "a" with an
	 * empty password leaves it disabled.
	 */
	void updateButtonState() {
		if (!checkEditText(mUserNameEV) && !checkEditText(mPasswordEV)) {
			mLogin_button.setEnabled(true);
		} else {
			mLogin_button.setEnabled(false);
		}
	}

	private boolean checkEditText(EditText editText) {
		return editText.getText().length() == 0;
	}

	/**
	 * Override method from activity classes
	 */
	@Override
	protected void onDestroy() {
		// The cancel flag is set before the pending request is cancelled, so any callback still
		// delivered shows no dialog.
		mIsCancel = true;
		if (mLoginRequest != null) {
			mLoginRequest.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Validates the input and, if valid, checks connectivity before logging in
	 */
	private void onLoginEvent() {
		// The forgot-password link is disabled during an attempt, and every failure path
		// re-enables it.
		TextView loginProb = (TextView) findViewById(R.id.login_prob);
		loginProb.setEnabled(false);
		String strUserName = mUserNameEV.getText().toString();
		String strPwd = mPasswordEV.getText().toString();
		boolean isReady = true;
		// Both checks always run, so username and password errors can appear together.
		if (!isUserNameValid(strUserName)) {
			mUserNameEV.setError(getString(R.string.invalid_user_id));
			loginProb.setEnabled(true);
			isReady = false;
		}
		if (!isPasswordValid(strPwd)) {
			mPasswordEV.setError(getString(R.string.invalid_pwd));
			loginProb.setEnabled(true);
			isReady = false;
		}

		if (isReady) {

			disableTextFields();
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			mLogin_button.setEnabled(false);
			// The DNS lookup blocks and must stay off the main thread. The result goes into
			// isInternetWorking before the message is posted, and networkHandler reads it
			// afterwards.
			Thread internetCheckThread =  new Thread(new Runnable() {
				@Override
				public void run() {
					isInternetWorking = isInternetAvailable();
					networkHandler.sendMessage(new Message());
				}
			});
			internetCheckThread.start();

		}
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that creates it. This field is
	 * initialized with the activity on the main thread, so handleMessage can touch views. Login
	 * proceeds only when Wi-Fi is reported available and the DNS check succeeded. Otherwise the
	 * form is restored and a network error is shown.
	 */
	Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String strUserName = mUserNameEV.getText().toString();
			String strPwd = mPasswordEV.getText().toString();
			TextView loginProb = (TextView) findViewById(R.id.login_prob);
			if (LBSUtil.isWiFINetworkAvailable(getApplicationContext()) && isInternetWorking) {
				// Settings stay disabled while the request is in flight. Both response listeners
				// re-enable them.
				mSettings_button.setEnabled(false);
				login(strUserName, strPwd);
			} else {
				showError(LoginActivity.this.getString(R.string.error_wifi),
						getString(R.string.nw_error_title));
				enableTextFields();
				findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				mLogin_button.setEnabled(true);
				loginProb.setEnabled(true);
			}

		}
	};

	/**
	 * Written by the worker thread in onLoginEvent and read in networkHandler after its message
	 * arrives.
	 */
	Boolean isInternetWorking=false;
	/**
	 * Blocking name resolution. It returns true when the lookup yields an address. Any exception,
	 * including an unknown host, yields false.
	 */
	public static boolean isInternetAvailable() {
		try {
			InetAddress ipAddr = InetAddress.getByName("google.com");
			if (ipAddr.toString().equals("")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * True only when an active network exists and reports connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			RWAnalytics.onClick(LoginActivity.this, "LoginView",
					"Login button clicked", "ButtonPress", null);
			onLoginEvent();
			break;
		case R.id.settngs_btn:
			Intent settingsIntent = new Intent(LoginActivity.this,
					SettingsActivity.class);
			// Opens settings with request code 0.
			startActivityForResult(settingsIntent, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Check the user name has at least 4 characters and is a valid e-mail address
	 * 
	 * @param userName
	 * @return true/false
	 */
	private boolean isUserNameValid(String userName) {
		// Needs at least 4 characters and a pass from LBSUtil.isValidatorEmail. For example, "a@b"
		// has length 3 and is rejected without calling the validator. A null name is rejected too.
		boolean isUserNameLenValid = false;
		if (userName != null) {
			if (userName.length() >= 4) {
				isUserNameLenValid = true;
			}
		}
		if (isUserNameLenValid) {
			if (LBSUtil.isValidatorEmail(userName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check the password length, password should have at least 8 characters
	 * 
	 * @param pwd
	 * @return true/false
	 */
	private boolean isPasswordValid(String pwd) {

		// Only length is checked: "abcdefg" (7 characters) fails and "abcdefgh" (8) passes. Null
		// fails.
		if (pwd != null) {
			if (pwd.length() >= 8) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Goto the Venue listing page
	 */
	private void startVenueScreen(String userName) {
		// A username equal to "demo", ignoring case, adds the extra login_type=demo to the venue
		// list intent.
		Intent intent = new Intent(LoginActivity.this, VenueListActivity.class);
		if (userName != null) {
			if (userName.equalsIgnoreCase("demo")) {
				intent.putExtra("login_type", "demo");
			}
		}
		// The logged-in state is set before the next screen starts.
		isLogin = true;
		LBSApplication.getInstance().setLoggedIn(true);
		startActivity(intent);
		if (getApplication() instanceof LBSApplication) {
			LBSApplication lbsApplication = (LBSApplication) getApplication();
			// If the app was paused while the request ran, the task is sent to the background
			// instead of bringing the venue screen forward.
			if (!lbsApplication.getAppActiveFlag()) {
				moveTaskToBack(true);
			}
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Marks the attempt cancelled so that a response arriving after finish shows nothing.
		mIsCancel = true;
		finish();
	}

	private void login(String userName, String pwd) {
		if (getApplication() instanceof LBSApplication) {
			LBSApplication lbsApplication = (LBSApplication) getApplication();
			String REMEMBER_ME = lbsApplication.getRememberMeFlag() + "";
			if (REMEMBER_ME.length() == 0) {
				SharedPreferences sharedPrefs = getSharedPreferences(
						"LBS_Calibartion_App", 0);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("Remember_me", true);
				editor.commit();
			}
			// With remember-me on, the username is kept in the application and persisted through
			// storeUserInfo.
			if (lbsApplication.getRememberMeFlag()) {
				lbsApplication.setUserName(userName);
				lbsApplication.storeUserInfo(userName);
			}

		}
		// The password field is cleared before sending. The password itself is already held in
		// pwd.
		mPasswordEV.setText("");
		// To hide the key pad
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPasswordEV.getWindowToken(), 0);
		loginToServer(userName, pwd);
	}

	private void loginToServer(final String userName, final String pwd) {

		// Failure always restores the form and hides the progress bar. Unless cancelled, it picks
		// a dialog: a message containing "SSL handshake" gets the SSL error text, any other
		// message is shown as is, and a null message gets the internet error.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(ControllerError error) {
				log.error("LoginActivity status code :: " + error.statusCode);
				log.error("LoginActivity----- " + error.getMessage());
				mLogin_button.setEnabled(true);
				enableTextFields();
				TextView loginProb = (TextView) findViewById(R.id.login_prob);
				loginProb.setEnabled(true);
				mSettings_button.setEnabled(true);
				findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				if (!mIsCancel) {
					if (error.getMessage() != null) {
						if(error.getMessage().contains("SSL handshake"))
							showError(LoginActivity.this.getString(R.string.ssl_handshake_error),getString(R.string.login_error_title));
						else showError(error.getMessage(), getString(R.string.login_error_title));
					} else {
						showError(LoginActivity.this
										.getString(R.string.internet_error),getString(R.string.nw_error_title));
					}
				}
				// The password field was cleared in login, so this call normally leaves the button
				// disabled until a password is typed again.
				updateButtonState();
			}
		};

		Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {

				log.error("LoginActivity----- onResponse----  ");
				TextView loginProb = (TextView) findViewById(R.id.login_prob);
				findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				// Success needs a non-null response with an api_key, no cancellation, and a role
				// other than "consumer" (ignoring case). A consumer role gets the
				// unauthorized-account dialog, and every other case gets the generic login error.
				if (response != null && response.api_key != null && !mIsCancel && !(response.role.equalsIgnoreCase("consumer"))) {
					LBSApplication.getInstance().setApiKey(response.api_key);
					startVenueScreen(mUserNameEV.getText().toString());
				} else if ((response != null) && response.role.equalsIgnoreCase("consumer")) {
					showError(LoginActivity.this.getString(R.string.unauthorized_account_msg), getString(R.string.unauthorized_account_title));
					loginProb.setEnabled(true);
				} else {
					showError(LoginActivity.this
							.getString(R.string.login_error),getString(R.string.login_error_title));
					loginProb.setEnabled(true);
				}
				// Runs after every outcome, including after startVenueScreen has already called
				// finish.
				enableTextFields();
				mSettings_button.setEnabled(true);
				// As in the error path, the cleared password keeps the button disabled.
				updateButtonState();
			}
		};

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The "server" preference picks the host: "us" or an empty value selects the US host,
		// "singapore" and "europe" select their regional hosts, and anything else uses the
		// CustomServer preference. "/api/v1" is then appended and kept in the static mServerInfo.
		// For example, "europe" sends the request to the EU host plus /api/v1/api_keys.
		LBSApplication.mServerInfo = sharedPreferences
				.getString("server", "").toString();

		if ((LBSApplication.mServerInfo!=null) &&
				((sharedPreferences.getString("server", "").toString().equalsIgnoreCase("us")) ||
						(sharedPreferences.getString("server", "").toString().length() == 0))) {
			LBSApplication.mServerInfo = "https://us.spotserver.example";
		} else if (sharedPreferences.getString("server", "").toString().equalsIgnoreCase("singapore")) {
			LBSApplication.mServerInfo = "https://sg.spotserver.example";
		} else if (sharedPreferences.getString("server", "").toString().equalsIgnoreCase("europe")) {
			LBSApplication.mServerInfo = "https://eu.spotserver.example";
		} else {
			LBSApplication.mServerInfo = sharedPreferences
					.getString("CustomServer", "").toString();
		}
		LBSApplication.mServerInfo = LBSApplication.mServerInfo + "/api/v1";
		String url = LBSApplication.mServerInfo + "/api_keys";
		log.error("url:: " + url);

		// Kept in a field so that onDestroy can cancel it.
		mLoginRequest = new LoginRequest(1, userName, pwd, url,
				listener, errorListener, getApplicationContext());

		// Caching is turned off for this request.
		mLoginRequest.setCacheEnabled(false);
		LBSController.getController().excuteRequest(mLoginRequest);
	}

	/**
	 * Dialogs are skipped once the user has backed out or the activity is being destroyed.
	 */
	private void showError(String errorMsg, String title) {
		if (!mIsCancel) {
			showDialog(ERROR_DIALOG, title, errorMsg);
		}
	}

	@Override
	public void onChangeWiFiConnection(boolean showRetry) {

	}

	@Override
	protected void onPause() {
		// The active flag is cleared only when pausing without finishing. startVenueScreen reads
		// this flag to decide whether to move the task back.
		if (!isFinishing()) {
			if (getApplication() instanceof LBSApplication) {
				((LBSApplication) getApplication()).setAppActiveFlag(false);
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		RWAnalytics.showPrivacyAlert(this);
		// Resuming marks the app active again.
		if (getApplication() instanceof LBSApplication) {
			((LBSApplication) getApplication()).setAppActiveFlag(true);
		}
		if (RWAnalytics.isLanviZaEnabled(this)) {
			RWAnalytics.beginLanviZa(this);
		}
	}

	private void disableTextFields() {
		mUserNameEV.setEnabled(false);
		mPasswordEV.setEnabled(false);
	}

	private void enableTextFields(){
		mUserNameEV.setEnabled(true);
		mPasswordEV.setEnabled(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Permission results are handed to MpermissionManager, which runs the callbacks given in
		// getPermissionPopUp.
		MpermissionManager.getInstance().onRequestPermissionResultCallback(
				requestCode, permissions, grantResults);
	}

	public void getPermissionPopUp(){
		SharedPreferences prefs = getSharedPreferences(
				"LBS_First_App", 0);
		// The "Permission" key in LBS_First_App records whether the prompt has already run.
		boolean isFirstRun = prefs.getBoolean("Permission", false);
		if(!isFirstRun){
			MpermissionManager.getInstance().checkPermission(LoginActivity.this,
					new MpermissionManager.PermissionType[]
							{MpermissionManager.PermissionType.STORAGE},
					new MpermissionManager.PermissionCallback() {
						@Override
						public void permissionAllowed() {
							// Once storage access is granted, the application's configurator is
							// initialized.
							LBSApplication.getInstance().LBSConfiguratoriInitializtion();
						}

						@Override
						public void permissionDenied() {
						}
						@Override
						public void permissionDeniedWithNeverAskAgain() {
							MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Location permission.");
						}
					});
			// Marked as done right after asking, whatever the answer, so the prompt appears at
			// most once while these preferences persist.
			prefs.edit().putBoolean("Permission", true).commit();
		}
	}
}
