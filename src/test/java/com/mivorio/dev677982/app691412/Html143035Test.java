/*
 * Tests the web content screen by calling its WebViewClient and download listener directly, since
 * Robolectric's WebView renders no pages. The checks cover the start page and tel and mailto links
 * handed to other apps, with a toast when no app exists. They also cover the offline dialog with
 * retry, refresh, Back and downloads.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html143035Test {

	/**
	 * JUnit builds a new instance for each test, so these fields give each test its own activity
	 * and WebView.
	 */
	private final Html143035 activity = Robolectric.buildActivity(Html143035.class).setup().get();
	private final WebView webView = (WebView) activity.findViewById(R.id.webView1);
	private final ShadowWebView shadowWebView = shadowOf(webView);
	private final WebViewClient client = shadowWebView.getWebViewClient();

	@Test
	public void loadsTheContentPage() {
		assertEquals("file:///android_asset/Html143035/index.html", shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void telAndMailtoLinksGoToTheirApps() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel://5550100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:contact@mivorio.com"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:contact@mivorio.com", mail.getDataString());
	}

	@Test
	public void linkWithNoAppShowsItsToast() {
		// With activity checking on, starting an intent that no app handles throws
		// ActivityNotFoundException, which the screen is expected to turn into a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(webView, "tel:5550100");
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "mailto:contact@mivorio.com");
		assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedMainPageShowsOfflineDialogAndRetryReloads() {
		String page = "file:///android_asset/Html143035/page2.html";
		client.onPageStarted(webView, page, null);
		// An error for a URL other than the page being loaded, such as an image, must not show the
		// dialog.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "file:///android_asset/other.png");
		assertNull(ShadowDialog.getLatestDialog());

		// An error for the page itself blanks the WebView and shows the offline dialog, whose OK
		// button loads the failed page again.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
		assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(page, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheCurrentPage() {
		String page = "file:///android_asset/Html143035/page2.html";
		client.onPageStarted(webView, page, null);
		// Loading about:blank changes the last loaded URL, so refresh must reload the page
		// reported by onPageStarted.
		webView.loadUrl("about:blank");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(page, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void backWalksTheHistoryWhenItCan() {
		shadowWebView.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// With history available, Back is consumed and calls goBack once.
		assertEquals(1, shadowWebView.getGoBackInvocations());

		// After the renderer is gone, Back is the activity's own.
		client.onRenderProcessGone(webView, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The count stays at one, so goBack was not called again.
		assertEquals(1, shadowWebView.getGoBackInvocations());
	}

	@Test
	public void downloadIsHandedToAViewer() {
		// The download's pdf MIME type is expected to reach the viewer intent as its type.
		shadowWebView.getDownloadListener().onDownloadStart("https://example.org/a.pdf", "ua", "", "application/pdf", 10);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}
}
