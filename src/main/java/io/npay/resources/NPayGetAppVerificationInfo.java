/*
 * Asks the server, on a background thread, whether the app tied to the stored SDK key is validated
 * and which in-app process it uses, then hands that process number to a listener. onPreExecute
 * shows a blocking loading dialog. doInBackground performs the HTTP GET and, when the meta code is
 * 200, saves the app identifiers in the "app_data" preferences. onPostExecute closes the dialog
 * and passes inappProcess on. Any failure leaves inappProcess at 0, which is what the listener
 * then receives.
 */
package io.npay.resources;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import io.npay.custom_view.NPayDialogTexts;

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

public class NPayGetAppVerificationInfo extends AsyncTask<String, String, String>{

	Context Contexto;
	/**
	 * Result handed to the listener; set from the response's "inapp_process" on a 200 reply and
	 * forced to 0 on every other handled path.
	 */
	int inappProcess;		
	private ProgressDialog pd;
	
	// Listener used for receive the response
	OnAppVerificationInfoReceivedListener listener;
	
	public NPayGetAppVerificationInfo(Context Contexto, OnAppVerificationInfoReceivedListener listener){
		
		this.Contexto = Contexto;
		this.listener = listener;
	}
	
	
	@Override
	protected String doInBackground(String... args) {		
				
		NPayDeviceInfo di = new NPayDeviceInfo(Contexto);
		
		HttpClient httpclient = new DefaultHttpClient();					     		
		// The SDK key comes from stored preferences or, when none is stored, from the manifest
		// metadata, and is appended as the only query parameter.
		HttpGet httpget = new HttpGet(NPayInfoHelper.ENDPOINT_APP_VALIDATION_INFO + "?sdk_key=" + di.getSdkKey());
		HttpResponse response;
		
		try {
			
			response = httpclient.execute(httpget);

			// Stays empty when the body can't be read, which the JSON step below rejects.
			String responseBody = "";
			try {
				responseBody = EntityUtils.toString(response.getEntity());
			} catch (ParseException e1) {				
				e1.printStackTrace();
			}
			
			try {

				JSONObject json = new JSONObject(responseBody);
								
				// Metadata information.
				JSONObject jsoMeta = json.getJSONObject("meta");
		
				// Response code
				int code = jsoMeta.getInt("code");
				
				if(code == 200){
										
					// Data information.
					JSONObject jsoData = json.getJSONObject("data");
					
					int id_app_parent = jsoData.getInt("id_app_parent");
					inappProcess = jsoData.getInt("inapp_process");
					int id_app = jsoData.getInt("id_app");
					
					SharedPreferences sharedPreferences = Contexto.getSharedPreferences("app_data", Contexto.MODE_PRIVATE);
					
					SharedPreferences.Editor editor = sharedPreferences.edit();
					
					// Flag marking that the identifiers below came from a successful reply; all
					// four values are written together in one commit.
					editor.putInt("app_info_obtained", 1);
					editor.putInt("id_app_parent", id_app_parent);
					editor.putInt("inapp_process", inappProcess);
					editor.putInt("id_app", id_app);												
											
					editor.commit();
					
				}else{
					
					inappProcess = 0;						
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
				inappProcess = 0;
			}								
		
		} catch (ClientProtocolException e2) {
			e2.printStackTrace();
			inappProcess = 0; 
		} catch (IOException e2) {
			e2.printStackTrace();
			inappProcess = 0;
		}
		// Reached after success and after every caught failure, so the connection manager is
		// released on each handled path.
		httpclient.getConnectionManager().shutdown();
		return null;
	}
	
	
	protected void onPostExecute(String param){
		pd.dismiss();		
		listener.onAppVerificationInfoReceived(inappProcess);
	}
	
	protected void onPreExecute(){
		NPayDialogTexts nd = new NPayDialogTexts();
		pd = new ProgressDialog(Contexto, 0);
		pd.setMessage(nd.getDialogText("msg_loading"));
		pd.setCancelable(false);
		pd.show();
	}
	
}
