package cn.talritec.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talritec.platform.listener.ListenerOfLoginProcess;
import cn.talritec.platform.util.LogUtil;
import cn.talritec.platform.util.StringUtil;

import com.paigow.macau.tpjnew.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * OpenPage base on webview, manager session by self
 * 
 */
public class OpenPageActivity extends Activity implements View.OnClickListener, ListenerOfLoginProcess {
	public static final String TAG_URL = "url";
	private static final String PROTOCOL = "sccmd://";
	/**
	 * Set by ACCOUNT_SESSION_INVALID and read when the login callback arrives.
	 */
	private String returnUrl;
	/**
	 * Kept so the host of later return URLs can be compared against it.
	 */
	private String startUrl;
	private TextView title;
	private WebView webView;

	private ProgressBar progressBar;

	private ProgressDialog dialog;

	private Button actionRefresh;
	private Button actionStop;
	private Button navigationBack;
	/**
	 * Stays null until the page sends PAY_RESULT. Once it equals WEB_SUCCESS it is never
	 * overwritten.
	 */
	private String payResult;//success,failed
	private String payMessage;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = null;
		try {
			// Any inflation error is caught, and a null view leads to an error toast and an
			// immediate finish.
			view = getLayoutInflater().inflate(R.layout._98_webview, null);
		} catch (Throwable e) {
			LogUtil.log(e);
		}

		if (view == null) {
			Toast.makeText(this, R.string._98_error_exception, Toast.LENGTH_LONG).show();
			finish();
		} else {
			setContentView(view);
			initUI();
		}
	}
 
	@Override
	public void finish() {
		// Runs on every close, including a failed inflate, so the result and message may still be
		// null here.
		Contact.getInstance().webviewPayFinish(payResult, payMessage);
		super.finish();
	}

	protected void initUI() {
		Intent intent = getIntent();
		String url = "";
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				url = bundle.getString(TAG_URL);
			}
		}
		startUrl = url;

		// Layout the title
		title = findViewById(R.id.title);
		title.setText("");
		// Forward and back are hidden, leaving only refresh/stop and the close button.
		findViewById(R.id.webview_forward).setVisibility(View.INVISIBLE);
		findViewById(R.id.webview_back).setVisibility(View.INVISIBLE);
		actionRefresh = findViewById(R.id.webview_refresh);
		actionRefresh.setOnClickListener(this);
		actionStop = findViewById(R.id.webview_stop);
		actionStop.setOnClickListener(this);
		navigationBack = findViewById(R.id.navigation_back);
		navigationBack.setOnClickListener(this);
		
		// Layout the progress
		progressBar = findViewById(R.id.waiting);

		// Layout the web view
		webView = findViewById(R.id.web);
		WebSettings setting = webView.getSettings();
		setting.setAllowFileAccess(true);// Set file access rights
		setting.setBuiltInZoomControls(true);// Set support zoom
		setting.setCacheMode(WebSettings.LOAD_NORMAL);// Set cache
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setJavaScriptEnabled(true);
		setting.setLightTouchEnabled(true);
		setting.setLoadsImagesAutomatically(true);
		setting.setNeedInitialFocus(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setSupportZoom(true);
		setting.setUseWideViewPort(false);
 

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				updateButtonState(false);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				LogUtil.log("WebView", "onLoadResource:%s", url);
				
				// Every non-favicon resource shows the loading state and schedules a reset to idle
				// two seconds later, whether or not loading is done.
				if (!url.contains("favicon.ico")) {
					updateButtonState(true);
					progressBar.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							updateButtonState(false);
						}
					}, 2000);
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.log("WebView", "shouldOverrideUrlLoading:%s", url);

				if (handlerJsProtocol(url)) {
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String _title) {
				super.onReceivedTitle(view, _title);
				title.setText(_title);
			}
			/**
			 * Js Alert Callback
			 */
			@Override
			public boolean onJsAlert(WebView _view, String url, String message, final JsResult result) {
				// The page's alert becomes a non-cancelable native dialog. Its OK button confirms
				// the JsResult, and returning true tells the WebView the alert was handled.
				AlertDialog.Builder builder = new AlertDialog.Builder(_view.getContext());
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(title.getText());
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string._98_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}

				});
				builder.show();
				return true;
			}

		});

		webView.loadUrl(url);
		// Starts in the idle state, and onLoadResource switches to loading as resources arrive.
		updateButtonState(false);
	}

	private void updateButtonState(boolean isLoading) {
		// Stop and refresh are shown one at a time, depending on the loading state.
		progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
		actionStop.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
		actionRefresh.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == navigationBack) {
			finish();
		} else if (v == actionRefresh) {
			webView.reload();
		} else if (v == actionStop) {
			webView.stopLoading();
		}
	}


	@Override
	public void onLoginCallBack(int resultCode, int type, String message) {
		try {
			// Dismiss errors are swallowed, so a dialog whose window is gone cannot crash the
			// callback.
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}

		if (resultCode == Consts.SUCCESS) {
			// 重新修改WEBVIEW目标地址
			if (TextUtils.isEmpty(returnUrl) || !isStartHost(returnUrl)) {
				return;
			}

			String sessionID = Contact.getInstance().getSessionID();
			StringBuilder builder = new StringBuilder(returnUrl);
			if (!returnUrl.endsWith("?")) {
				builder.append(returnUrl.contains("?") ? "&" : "?");
			}
            builder.append("sessionid=").append(sessionID);
			webView.loadUrl(builder.toString());
		} else if (resultCode == Consts.TIMEOUT) {
			// This toast is posted through runOnUiThread; the other branches show theirs directly.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					android.widget.Toast.makeText(OpenPageActivity.this, R.string._98_toast_network_error, android.widget.Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			if (TextUtils.isEmpty(message)) {
				return;
			}
			android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isStartHost(String target) {
		// Returns false when either URL is empty, when the start URL has no host, or for schemes
		// other than http/https. Hosts are compared ignoring case.
		if (TextUtils.isEmpty(target) || TextUtils.isEmpty(startUrl)) {
			return false;
		}
		Uri dest = Uri.parse(target);
		String scheme = dest.getScheme();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		String startHost = Uri.parse(startUrl).getHost();
		return startHost != null && startHost.equalsIgnoreCase(dest.getHost());
	}

	/**
	 * JS协议处理
	 * 
	 * 例: sccmd://ACCOUNT_SESSION_INVALID/test.html
	 * sccmd://PAY_RESULT
	 **/
	private boolean handlerJsProtocol(String protocol) {
		if (protocol != null && protocol.startsWith(PROTOCOL)) {
			String cmd = protocol.substring(PROTOCOL.length()).split("[/?]")[0];
			if ("ACCOUNT_SESSION_INVALID".equals(cmd)) {
				// Everything after "url=" up to the end is taken as the return URL and
				// URL-decoded.
				protocol = protocol.substring(protocol.indexOf("url=") + 4);
				try {
					returnUrl = URLDecoder.decode(protocol, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					returnUrl = null;
					LogUtil.log(e);
				}
				// Dismissed in onLoginCallBack when the login finishes.
				dialog = ProgressDialog.show(this, "提示", "登录中，请稍候。。。", false, false);
				dialog.setCanceledOnTouchOutside(false);

				Contact.getInstance().loginWebview(this);

			} else if("PAY_RESULT".equals(cmd)){
				// A recorded success is kept, so a later PAY_RESULT cannot replace it with a
				// failure.
				if(Consts.WEB_SUCCESS.equals(payResult)){
					return true;
				}
				int queryIndex = protocol.indexOf("?");
				protocol = protocol.substring(queryIndex + 1);

				// The "type" and "msg" query values become the result and message reported in
				// finish.
				HashMap<String, String> result = StringUtil.parseHttpQuery(protocol);
				payResult = result.get("type");
				payMessage = result.get("msg");
			}
			return true;
		}

		return false;
	}

}
