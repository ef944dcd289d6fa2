package io.npay;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Remembers the web view that last loaded a page, so a run can do that page's part. */
@Implements(WebView.class)
public class LastWebView extends ShadowWebView {

	public static WebView last;

	@RealObject
	private WebView real;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		last = real;
	}
}
