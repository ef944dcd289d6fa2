/*
 * Watches the pages that load in the payment dialog's web view and advances the credentials flow
 * from their URLs. The counter loaded_times is shared by every URL family, and most families act
 * only on every second finish event. Login and mode pages show the dialog, sandbox pages dismiss
 * the progress dialog, and the net_code page fails the lookup. The hen redirect either posts its
 * code to the token task or sends the query to the log endpoint. The token task then starts the
 * customer task, whose result reaches customView.pcjson.send. shouldOverrideUrlLoading keeps all
 * navigation inside the view and closes the dialog on the close URLs.
 */
package io.npay.user_credentials;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.npay.custom_view.NPayCustomView;
import io.npay.resources.NPayDeviceInfo;
import io.npay.resources.NPayInfoHelper;
import io.npay.tigo.NPayAsyncTigoCustomer;
import io.npay.tigo.NPayAsyncTigoToken;
import io.npay.tigo.OnNPayTigoAPIResponsesListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NPayWebViewClient extends WebViewClient implements OnNPayTigoAPIResponsesListener {

	NPayCustomView customView;
	/**
	 * One counter is shared across all URL families, so a count left by one family changes when
	 * the next one acts.
	 */
	Integer loaded_times = 0;

	public NPayWebViewClient(NPayCustomView customView) {
		super();
		this.customView = customView;
	}

	/**
	 * Turns the query after the last '?' (the leading .* is greedy) into a JSON object. Each pair
	 * is split at its first '=', and a later duplicate key overwrites an earlier one. Values are
	 * not URL-decoded. For example, a?x=1&y gives {"x":"1","y":""}.
	 */
	private JSONObject parseGetVars(String url) {
		JSONObject jSon = new JSONObject();
		Pattern pattern;
		String query = null;
		Matcher m;
		String param;

		// Split the url to get the params.
		pattern = Pattern.compile(".*\\?(.+)");
		m = pattern.matcher(url);

		// A URL without a '?', or with nothing after it, gives an empty object.
		if (!m.find()) {
			return jSon;
		}
		// Get the param to get variable values.
		query = m.group(1);

		String[] params = query.split("&");

		// Go through each variable and add to jSon object.
		for (int j = 0; j < params.length; j++) {
			param = params[j];

			String[] vars = param.split("=", 2);

			try {
				jSon.put(vars[0], vars.length > 1 ? vars[1] : "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jSon;
	}

	/**
	 * Returns the raw query after the last '?', or an empty string when there is none.
	 */
	private String parseGetVarsString(String url) {
		Pattern pattern;
		String query = "";
		Matcher m;

		// Split the url to get the params.
		pattern = Pattern.compile(".*\\?(.+)");
		m = pattern.matcher(url);

		if (!m.find()) {
			return query;
		}
		// Get the param to get variable values.
		query = m.group(1);

		return query;
	}

	@Override
	public void onNPayTigoAPICustomerResponseReceived(boolean customerReceived, String customerResponse) {
		if (customerReceived) {
			this.customView.pcjson.send(customerResponse);
		} else {
			// The failure constant is passed to send in place of a server reply.
			this.customView.pcjson.send(NPayInfoHelper.JSON_STATUS_404);
		}
	}

	@Override
	public void onNPayTigoAPITokenResponseReceived(String msisdn, String countryCode) {
		// An empty number or country from the token step counts as a failure. Otherwise the
		// customer lookup runs next.
		if(msisdn.equals("") || countryCode.equals("")) {
			this.customView.pcjson.send(NPayInfoHelper.JSON_STATUS_404);
		} else {
			new NPayAsyncTigoCustomer(this.customView.context, this).execute(msisdn, countryCode);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if ((url.contains("http://id.accounts.example/Modes.php") && url
				.contains("gw=1") && !url.contains("mod=3"))
				|| url.contains("http://id.accounts.example/login.php")
				|| (url.contains("https://id.accounts.example/Modes.php")
						&& url.contains("gw=1") && !url.contains("mod=3"))
				|| url.contains("https://id.accounts.example/login.php")) {

			loaded_times += 1;
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				this.customView.dialog_view.show();
				super.onPageFinished(view, url);
				this.customView.dismissProgressDialog();
			}
		}

		if (url.contains("https://api.payments.example/inapp")
				&& url.contains("sandbox_mode")) {
			loaded_times += 1;
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				this.customView.dismissProgressDialog();
			}
		}

		if (url.contains("prod.api.tigo.com/v1/tigo/mobile/msisdnAuth/net_code")) {

			loaded_times += 1;
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				this.customView.pcjson.send(NPayInfoHelper.JSON_STATUS_404);

			}
		} else if (url.contains("appmarket.example/tigo/hen")) {
			// A count of 1 jumps to 3, so this page acts on its third finish when starting from 0
			// (0→1→3→4). When another family left the count at 1, it acts on the second finish
			// (1→3→4).
			if (loaded_times == 1) {
				loaded_times = 3;
			} else {
				loaded_times += 1;
			}
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				if (url.contains("code=")) {
					String code = "";
					// If the code value is JSON null or can't be read, an empty code is posted.
					JSONObject json = parseGetVars(url);
					if (!json.isNull("code")) {
						try {
							code = json.getString("code");
						} catch (JSONException e) {
						}
					}

					NPayDeviceInfo ndf = new NPayDeviceInfo(this.customView.context);
					String sdkKey = ndf.getSdkKey();
					// The token task's response later reaches onNPayTigoAPITokenResponseReceived
					// on this object.
					new NPayAsyncTigoToken(this, this.customView.context).execute(
							"https://api.payments.example/config/v1/tigo/token/", "code="
									+ code, "sdk_key=" + sdkKey);

				} else if (url.contains("error=")) {
					// An error redirect sends its whole query to the log endpoint, and the dialog
					// stays open.
					view.loadUrl("https://api.payments.example/config/v1/tigo/log/?"
							+ parseGetVarsString(url));
				} else {
					this.customView.dialog_view.dismiss();
					view.loadUrl("https://api.payments.example/config/v1/tigo/log/?"
							+ parseGetVarsString(url));
				}
			}
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The close URLs are compared ignoring case. Loading stops and the dialog closes.
		if (url.equalsIgnoreCase("http://www.appmarket.example/")
				|| url.equalsIgnoreCase("https://www.appmarket.example/")
				|| url.equalsIgnoreCase("https://api.payments.example/inapp/?action=close_dialog")) {

			view.stopLoading();
			this.customView.dialog_view.dismiss();
		} else {
			// Every other URL is loaded in the same view. The method always returns true, so the
			// WebView never handles the navigation itself.
			view.loadUrl(url);
		}

		return true;
	}
}
