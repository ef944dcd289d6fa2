/*
 * Posts a form to a token endpoint on a background thread and reports a phone number and country
 * to the listener. The first argument is the URL and each later argument is a name=value pair for
 * the form body. onPostExecute reads meta.code and, on 200, takes msisdn and country from data.
 * Every path calls onNPayTigoAPITokenResponseReceived exactly once, passing empty strings when the
 * request or parse failed. The progress dialog is built in the constructor, shown in onPreExecute
 * and dismissed in onPostExecute.
 */
package io.npay.tigo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.network_resource.NPayHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NPayAsyncTigoToken extends AsyncTask<String, String, String> {

	String msisdn;
	String countryCode;
	public int response_code;
	OnNPayTigoAPIResponsesListener listener;
	private ProgressDialog pd;
	NPayDialogTexts dialogTexts;

	public NPayAsyncTigoToken(OnNPayTigoAPIResponsesListener listener, Context ctx) {
		
		this.listener = listener;
		
		this.pd = new ProgressDialog(ctx);
	}

	@Override
	protected String doInBackground(String... args) {
		String result = "";
		String url = args[0];

		// The capacity is one less than the argument count because args[0] holds the URL.
		List<NameValuePair> vars = new ArrayList<NameValuePair>(args.length - 1);

		// Splits each "name=value" argument at its first '=', so the value keeps any later '='; a
		// missing value becomes "". For example, "code=a=b" posts code=a=b.
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			String value = "";
			if (pair.length > 1) {
				value = pair[1];
			}
			vars.add(new BasicNameValuePair(pair[0], value));
		}

		try {
			// Any failure is only logged, which leaves result empty so onPostExecute takes its
			// no-reply branch.
			result = NPayHttpHelper.executeHttpPost(url, vars);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both fields are cleared here so that every failure branch in onPostExecute reports empty
		// strings.
		this.msisdn = "";
		this.countryCode = "";

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		pd.dismiss();
		if (!result.equals("")) {
			try {
				JSONObject json = new JSONObject(result);
				// Kept in a public field so callers can read the server code after the task
				// finishes.
				this.response_code = json.getJSONObject("meta").getInt("code");
				if (this.response_code == 200) {
					JSONObject obj = json.getJSONObject("data");
					// If msisdn is read but country is missing, the exception path reports a
					// number together with an empty country. NPayWebViewClient treats either empty
					// value as a failure.
					this.msisdn = obj.getString("msisdn");
					this.countryCode = obj.getString("country");
					listener.onNPayTigoAPITokenResponseReceived(this.msisdn, this.countryCode);
				} else {
					listener.onNPayTigoAPITokenResponseReceived(this.msisdn, this.countryCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.onNPayTigoAPITokenResponseReceived(this.msisdn, this.countryCode);
			}
		} else {
			listener.onNPayTigoAPITokenResponseReceived(this.msisdn, this.countryCode);
		}
	}

	@Override
	protected void onPreExecute() {
		NPayDialogTexts Dialog_Texts = new NPayDialogTexts();
		
		
		pd.setMessage(Dialog_Texts.getDialogText("msg_loading"));
		pd.setProgressStyle(0);
		pd.setCancelable(false);
		pd.show();
	}

}
