/*
 * Posts a user-entered PIN for validation in the background and, on success, stores the returned
 * account credentials before telling the listener. Parameters follow the URL-then-name=value
 * layout of the send task, and the same non-cancelable spinner covers the request. The listener
 * gets one boolean call: true only when the meta code is 200 and every credential field is read,
 * false for an empty response, another code or any parse error.
 */
package io.npay.pin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.network_resource.NPayHttpHelper;
import io.npay.user_credentials.NPayParseCredentialsJson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NPayAsyncValidatePinTask extends AsyncTask<String, String, String> {
	
	NPayDialogTexts dialogTexts;
	ProgressDialog pd;
	public int response_code;
    private OnPinInfoReceivedListener onPinSentListener;
    /**
     * Kept so the credentials store can be created in onPostExecute on the UI thread.
     */
    private Context context;


    public NPayAsyncValidatePinTask(OnPinInfoReceivedListener listener, Context context) {
    	this.onPinSentListener = listener;
    	this.context = context;
    	dialogTexts = new NPayDialogTexts();
    	pd = new ProgressDialog(context);
    }
    
	@Override
	protected String doInBackground(String... params) {
		String response = "";
		
		final String url = params[0];
    	ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>(params.length - 1);
    	String[] paramsOnly;
    	String value;
    	
    	for(int i = 1; i < params.length; i++){

    		paramsOnly = params[i].split("=", 2);
    		value = (paramsOnly.length > 1) ? paramsOnly[1] : "" ;
    		postParams.add(new BasicNameValuePair(paramsOnly[0], value));
    	}
    	
    	try {
			response = NPayHttpHelper.executeHttpPost(url, postParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return response;
	}
		

	@Override
	protected void onPostExecute(String result) {
		pd.dismiss();
		
		// result is not null here because doInBackground starts from an empty string and returns
		// it on failure.
		if(result.equals("")){
			onPinSentListener.onValidatePinResponseReceive(false);
			return;
		}

		try{
			
			JSONObject reader = new JSONObject(result);
			
			JSONObject metaData = reader.getJSONObject("meta");
			this.response_code = metaData.getInt("code");
			
			// getString throws if any of the seven fields is absent, which jumps to the catch and
			// reports false before any credentials are saved.
			if(this.response_code == 200){
				JSONObject userObj = reader.getJSONObject("data");
				
				String localMsisdn = userObj.getString("msisdn");
				String localMobileAccountToken = userObj.getString("mobile_account_token");
				String localCustomerId = userObj.getString("id_customer");
				String localUuid = userObj.getString("uuid");
				String localCountryCode = userObj.getString("country_code");
				String localCarrierId = userObj.getString("id_carrier");
				String localRegister = userObj.getString("register");

				NPayParseCredentialsJson parseCredentialsJson = new NPayParseCredentialsJson(context);
				// Arguments are passed by position in the order msisdn, token, customer id, uuid,
				// country code, carrier id, register, and must keep the order setCredentials
				// expects.
				parseCredentialsJson.setCredentials(localMsisdn, localMobileAccountToken, localCustomerId, 
						localUuid, localCountryCode, localCarrierId, localRegister);
				
				onPinSentListener.onValidatePinResponseReceive(true);
				
			}else{
				
				onPinSentListener.onValidatePinResponseReceive(false);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			onPinSentListener.onValidatePinResponseReceive(false);
		}
			
	}

	@Override
	protected void onPreExecute() {
		progressDialog(dialogTexts.getDialogText("msg_loading"));
	}

	public void progressDialog(String msg) {
		pd.setMessage(msg);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.show();
	}

	
}
