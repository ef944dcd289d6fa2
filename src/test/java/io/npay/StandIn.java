package io.npay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.npay.activity.NPay;
import io.npay.pin.OnPinInfoReceivedListener;
import io.npay.user_credentials.OnJSCredentialsInterface;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a test run does besides the library: the stand-in's own calls (reset, pay, the phone's
 * SMS), the app's Activity, and letting background tasks and the UI thread finish.
 */
public class StandIn {

	/** Resets the stand-in and runs AsyncTasks in place, so settle() sees all their work. */
	public static Activity start() {
		call("reset", "");
		LastWebView.last = null;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static JSONObject call(String what, String query) {
		try {
			return new JSONObject(fetch("https://api.npay.io/stand-in/" + what + "?" + query));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The page's part of the last credentials page: its body from the stand-in, handed to npayJson. */
	public static String page() throws Exception {
		String url = shadowOf(LastWebView.last).getLastLoadedUrl();
		((OnJSCredentialsInterface) shadowOf(LastWebView.last).getJavascriptInterface("npayJson")).send(fetch(url));
		settle();
		return url;
	}

	/** The last PIN the stand-in sent to msisdn by SMS. */
	public static String pin(String msisdn) throws Exception {
		return call("pin", "msisdn=" + msisdn).getJSONObject("data").getString("pin");
	}

	/** Signs the customer in as a user does: the PIN by SMS, then its validation. */
	public static void signIn(NPay npay, String msisdn, String carrier) throws Exception {
		final int[] pinId = {0};
		npay.setOnPinResponseReceivedListener(new OnPinInfoReceivedListener() {
			public void onSendPinResponseReceive(Integer id) {
				pinId[0] = id;
			}

			public void onValidatePinResponseReceive(boolean validation) {
			}
		});
		npay.sendPin(msisdn, carrier);
		settle();
		npay.validatePin(pinId[0], msisdn, pin(msisdn), carrier);
		settle();
	}

	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
