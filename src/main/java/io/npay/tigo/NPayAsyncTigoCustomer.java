/*
 * Looks up a customer by phone number and country on a background thread, with a loading dialog
 * that cannot be cancelled shown from onPreExecute until onPostExecute. doInBackground sends a GET
 * request with the SDK key, number and country as query parameters and keeps the response body. It
 * sets customerReceived to true only when the body parses as JSON with meta.code equal to 200.
 * onPostExecute closes the dialog and passes that flag and the raw body to the listener. The flag
 * is written on the worker thread and read on the main thread, and AsyncTask makes fields set in
 * doInBackground visible in onPostExecute.
 */
package io.npay.tigo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.resources.NPayDeviceInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayAsyncTigoCustomer extends AsyncTask<String, String, String> {

	Context Contexto;
	OnNPayTigoAPIResponsesListener listener;
	private ProgressDialog pd;
	boolean customerReceived;
	

	public NPayAsyncTigoCustomer(Context ctx, OnNPayTigoAPIResponsesListener listener) {
		this.Contexto = ctx;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... args) {
		// The caller must pass the number first and the country second. Fewer than two arguments
		// throws ArrayIndexOutOfBoundsException before any request is sent.
		String MSISDN = args[0];
		String COUNTRY_CODE = args[1];

		String result = "";
		String url = "https://api.payments.example/config/v1/tigo/customer/";

		NPayDeviceInfo ndf = new NPayDeviceInfo(Contexto);

		HttpClient httpclient = new DefaultHttpClient();

		// Prepare a request object
		HttpGet httpget = new HttpGet(url + "?sdk_key=" + ndf.getSdkKey()
				+ "&msisdn=" + MSISDN + "&country=" + COUNTRY_CODE);

		// Execute the request
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			try {
				result = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				// When the body can't be read, result stays empty, so the JSON parse below fails
				// and the flag ends up false.
				result = "";
				e.printStackTrace();
			}
			
			try{
				// An empty body or one that isn't JSON throws JSONException here, and so does a
				// missing meta object or code, which leaves customerReceived false.
				JSONObject json = new JSONObject(result);

				int code = json.getJSONObject("meta").getInt("code");
				if (code == 200) {
					customerReceived = true;
				} else {
					customerReceived = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				customerReceived = false;
			}
			
		} catch (ClientProtocolException e) {
			customerReceived = false;
			e.printStackTrace();
		} catch (IOException e) {
			customerReceived = false;
			e.printStackTrace();
		}
		// Every exception above is caught, so the connection manager is shut down on every path
		// through this method.
		httpclient.getConnectionManager().shutdown();

		// The body is returned even when the code is not 200, so the listener still receives the
		// error reply. It receives an empty string only when the request or the read failed.
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// pd is created in onPreExecute, which AsyncTask runs before this method, so it is set by
		// the time this runs.
		pd.dismiss();
		listener.onNPayTigoAPICustomerResponseReceived(customerReceived, result);
	}

	@Override
	protected void onPreExecute() {
		NPayDialogTexts Dialog_Texts = new NPayDialogTexts();
		
		
		pd = new ProgressDialog(Contexto, 0);
		pd.setMessage(Dialog_Texts.getDialogText("msg_loading"));
		pd.setCancelable(false);
		pd.show();
	}

}
