package io.npay.user_credentials;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Registered as "npayJson" on the credentials page; the page's script calls send with the
 * credentials JSON, which reaches the parser on the UI thread.
 */
public class OnJSCredentialsInterface {

	private Context context;
	private NPayParseCredentialsJson pcjson;

	public OnJSCredentialsInterface(Context context, NPayParseCredentialsJson pcjson) {
		this.context = context;
		this.pcjson = pcjson;
	}

	@JavascriptInterface
	public void send(final String json) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				pcjson.send(json);
			}
		});
	}
}
