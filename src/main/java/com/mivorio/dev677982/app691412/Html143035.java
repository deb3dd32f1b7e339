/*
 * Shows bundled HTML pages, or a page named by a string resource, in a WebView, and sends links
 * with non-web schemes to other apps. PageViewClient decides for each navigation whether the
 * WebView loads it or an intent is launched. It records the handed-off URL in lastUrl so that a
 * later about:blank load can replay it. When the current page fails to load it shows an offline
 * dialog. ChromeClient answers geolocation prompts through runtime permissions, holding the
 * pending prompt in geoCallback and geoOrigin until onRequestPermissionsResult. The lifecycle
 * methods pause and resume the WebView and cookie syncing, and destroy the WebView.
 */
package com.mivorio.dev677982.app691412;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html143035 extends MivorioActivity {
	int mode=-1;
	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * Last URL whose load started, excluding about:blank. The offline dialog, its Retry button and
	 * the refresh menu item all read it.
	 */
	private String currentUrl;
	private int savedIndex=-1;
	/**
	 * Starts false. When true, sms links skip their own branch in handleUrl, and every URL not
	 * matched by an earlier branch is opened outside the WebView.
	 */
	private boolean externalHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show
	 * progress if the menu is built mid-load.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; the offline dialog is shown only while this holds and the
	 * activity is not finishing.
	 */
	private boolean resumed;
	
	/**
	 * Holds a geolocation prompt while a permission request is outstanding;
	 * onRequestPermissionsResult answers it and resets both fields to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Requested with request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static MivorioActivity.ActivitySettings activityHelper = new MivorioActivity.ActivitySettings();

	final class PageViewClient extends WebViewClient {
		/**
		 * URL most recently handed to another app or let through to the WebView; it starts empty
		 * and is replayed when the WebView navigates to about:blank.
		 */
		String lastUrl = "";

		private void showOfflineDialog(final WebView view, String url) {
			// Acts only when the failing URL equals currentUrl, so errors for resources with other
			// URLs do not replace the page.
			if(currentUrl != null) {
				if(currentUrl.equals(url))
				{
					// Hides the error page. onPageStarted skips about:blank, so currentUrl keeps
					// the failing URL for Retry, and onPageFinished clears history so back does
					// not return to the blank page.
					view.loadUrl("about:blank");
					if(resumed && !isFinishing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Html143035.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (currentUrl != null) {
									view.loadUrl(currentUrl);
								}
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}
			}
		}

		/**
		 * Returns true when the URL was consumed and the WebView must not load it, false to let it
		 * load. Branches are tried in order, so the first matching scheme wins. For example,
		 * "tel:123" launches the dialer with its path and returns true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlSt = uri.toString();

			if (UriUtils.isAppScheme(uri)) {
				if (!ShareIntents.openUri(Html143035.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded so that a later about:blank navigation can reopen this link.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.extractPath(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
				Uri intermediateUri = null;
				String redirectedUrl = null;

                try {
                    if(UriUtils.isIntentUri(uri)){
                        // let the WebView load it itself
                        lastUrl = urlSt;
                        return false;
                    }

                    // If this conversion throws, intermediateUri stays null and the catch block
                    // takes its last toast branch.
                    intermediateUri = IntentFactory.toExternalUri(uri);
                    redirectedUrl = intermediateUri.toString();

                    try {
                        ShareIntents.openInBrowser(view.getContext(), redirectedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = redirectedUrl;
                    return true;
                } catch (Exception e) {
                    // Three outcomes. An intent URI gets a toast with a sanitized display string.
                    // A failure after conversion gets a toast naming the converted URI and records
                    // it. Otherwise the toast names the original URI.
                    if (UriUtils.isIntentUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if(intermediateUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intermediateUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = redirectedUrl;
                        return true;
                    }
                    else {
                    	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = urlSt;
                    return true;
                }
			}

			// The WebView's internal asset page loads without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(urlSt)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlSt)) {
				// Replays lastUrl. Example: lastUrl "mailto:a@b" has an app-style scheme, so
				// handleUrl runs again and relaunches the mail intent; any other scheme is loaded
				// into the WebView.
				Uri u = Uri.parse(lastUrl);
				if (u != null) {
					String lastScheme = u.getScheme();

					boolean isApp = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

					if (isApp) {
						handleUrl(view, u);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}
				// The about:blank load itself is always suppressed.
				return true;
			} else {
                    // A normal web URL is remembered and then loaded by the WebView.
                    lastUrl = urlSt;
					return false;
			}
		}

		/**
		 * lastUrl is set before the launch, so it is recorded even if the launch fails. Any
		 * exception counts as failure; a toast is shown unless toast_id is 0, and the method
		 * returns false.
		 */
		private boolean launchIntentWithToast(String intentType, Uri uri, int toast_id) {
			lastUrl = uri.toString();
			boolean intentLaunched = true;
			try {
				Intent intent = new Intent(intentType, uri);
				startActivity(intent);
			} catch (Exception e) {
				intentLaunched = false;
				if (toast_id != 0) {
					Toast.makeText(getApplicationContext(), toast_id, Toast.LENGTH_SHORT).show();
				}
			}
			return intentLaunched;
		}

		/**
		 * Same pattern as launchIntentWithToast, but ShareIntents builds the intent from the
		 * scheme and the failure toast is fixed.
		 */
		private boolean launchUriIntent(Uri uri, String uriScheme) {
			lastUrl = uri.toString();
			boolean intentLaunched = true;
			try
			{
				Intent intent = ShareIntents.createIntent(uri, uriScheme);
				startActivity(intent);
			} catch (Exception ex) {
				intentLaunched = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return intentLaunched;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 * java.lang.String)
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			// Removes the progress view from the refresh item.
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			// Flushes cookies gathered by this page to storage.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
		 * java.lang.String, android.graphics.Bitmap)
		 */
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			// Puts the progress layout on the refresh item while the page loads; onPageFinished
			// removes it.
			stopRefreshing();
		}

		/**
		 * Older callback, reported for failures of the page itself.
		 */
		public final void onReceivedError(WebView view, int errorCode,
								 String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the app handled the renderer crash, so the app process
		 * is not killed with it. The dead WebView must be destroyed and never used again, which is
		 * why the field is nulled. Later calls, such as onKeyDown, check it for null.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
		 * .WebView, java.lang.String)
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true and is recorded as lastUrl.
			if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
			} else {
				lastUrl = url;
			}

			return true;
		}

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
            Uri uri = webResourceRequest.getUrl();
            return handleUrl(view, uri);
        }
	}

	final class ChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url_str,
												  String databaseIdentifier, long currentQuota,
												  long estimatedSize, long totalUsedQuota,
												  WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// Allows the origin at once only when both location permissions are already
				// granted; the third argument asks the WebView not to remember the decision.
				if (ContextCompat.checkSelfPermission(Html143035.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html143035.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {

					// Stored because the permission result arrives later, in
					// onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// If no rationale is needed for either permission, the app requests them
					// directly; otherwise a dialog explains first, and OK then requests.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html143035.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html143035.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html143035.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html143035.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel or dismissing the dialog denies the origin
										// without requesting permissions.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Html143035.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);

						builder.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Calls a no-argument WebView method by name through reflection, silently ignoring reflection
	 * failures. It does nothing once webView is null, for example after a renderer crash.
	 */
	private void callWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected final boolean isActivityEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected final String getActivityName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
		return getString(R.string.Html143035_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.showAds(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	protected final void stopRefreshing() {
		// Swaps the refresh button for the progress layout; onPageFinished restores it.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the Activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html143035_activity_title);
		// Must run before any CookieSyncManager.getInstance() call in this class, which would
		// throw IllegalStateException otherwise.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The same flag also decides how ChromeClient answers prompts.
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored in the app's private data directory.
		String dbPath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(dbPath);
		webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, HTTP content is allowed in HTTPS pages in compatibility mode, and
            // third-party cookies are accepted.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all five zoom and viewport settings together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);	// hide the on-screen zoom buttons
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Tries to open the download in an app registered for its MIME type and falls back
                // to the browser if none exists.
                Intent viewDownload = new Intent(Intent.ACTION_VIEW);
                viewDownload.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewDownload);
                } catch (ActivityNotFoundException e) {
					ShareIntents.openInBrowser(Html143035.this.webView.getContext(), url);
                }
            }
        });

		Intent in = getIntent();
		String url = "";
		if (in != null) {
			url = in.getStringExtra("com.mivorio.dev677982.app691412.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html143035" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			url = getString(R.string.Html143035_webview_content);
			webView.loadUrl(url);
		}

		AdManager.showAds(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is built, the progress layout is shown at
		// once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			stopRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		// The WebView is destroyed before super.onDestroy(), and the null field stops later
		// callbacks from touching it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is no
		// history to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loads currentUrl rather than reloading, because after an offline error the
					// WebView shows about:blank; reload() is used only when no page has started
					// yet.
					if (currentUrl == null) {
						webView.reload();
					} else {
						webView.loadUrl(currentUrl);
					}
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and blocks the offline dialog until onResume.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here. The origin is allowed only if
		// every result is granted, and an empty result array counts as denial. The pending fields
		// are then cleared so the prompt is answered once.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			if (grantResults.length > 0) {
				boolean allowed = true;

				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}

				geoCallback.invoke(geoOrigin, allowed, false);
				geoCallback = null;
				geoOrigin = null;
			} else {
				geoCallback.invoke(geoOrigin, false, false);
				geoCallback = null;
				geoOrigin = null;
			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			// Saves the back/forward list that onCreate restores when no navigation extra is
			// given.
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
}
