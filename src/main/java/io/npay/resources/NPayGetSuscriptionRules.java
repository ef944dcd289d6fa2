/*
 * Downloads the subscription business rules for the stored SDK key on a background thread, stores
 * them in the "susc_preferences" preferences and reports to a listener whether that worked.
 * onPreExecute shows a blocking loading dialog, doInBackground fetches and parses the JSON, and
 * onPostExecute closes the dialog and passes rulesCreated on. Each status object under "actions"
 * goes through saveSpecificPreferencesForStatus, which writes its action code, optional messages
 * in three languages and optional URL into one shared editor. Nothing is saved unless every status
 * parses, because the editor is committed only at the end.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayGetSuscriptionRules extends AsyncTask<String, String, String>{

	Context Contexto;	
	/**
	 * False by default and on every failure path; true only after all rules have been committed.
	 */
	boolean rulesCreated;
	private ProgressDialog pd;
	
	// Listener used for receive the response
	OnSubscriptionRulesReceivedListener listener;
	
	public NPayGetSuscriptionRules(Context Contexto, OnSubscriptionRulesReceivedListener listener){
		
		this.Contexto = Contexto;
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(String... args) {		
		
		NPayDeviceInfo di = new NPayDeviceInfo(Contexto);
		String sdkKey = di.getSdkKey();
		
		HttpClient httpclient = new DefaultHttpClient();					     		
		HttpGet httpget = new HttpGet(NPayInfoHelper.ENDPOINT_BUSSINES_RULES + "?sdk_key=" + sdkKey);		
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
				JSONObject datos = json.getJSONObject("meta");
		
				// Response code
				int code = datos.getInt("code");
				
				// Any other meta code means no rules are stored, even if the body parsed.
				if(code == 200){
										
					// Data information.
					JSONObject jsoData = json.getJSONObject("data");
					
					int id_app_parent = jsoData.getInt("id_app_parent");
					
					int max_allowed_accesses = jsoData.getInt("max_allowed_accesses");
					
					String subscription_url =  jsoData.getString("subscription_url");
					
					int expiration_days = jsoData.getInt("expiration_days");
					
					// _DAY_MS is a long, so the product is computed in long arithmetic. For 30
					// days it is 30 × 86400000 = 2592000000 ms, beyond int range, and adding it to
					// the current time gives an absolute expiry timestamp.
					long timeDuration = NPayConstants._DAY_MS * expiration_days;
					
					long expiration_date = System.currentTimeMillis() + timeDuration;
					
					SharedPreferences sharedPreferences = Contexto.getSharedPreferences("susc_preferences", Contexto.MODE_PRIVATE);
					
					SharedPreferences.Editor edit = sharedPreferences.edit();
					
					edit.putInt("rules_obtained", 1);
					edit.putString("subscription_url", subscription_url);
					edit.putInt("id_app_parent", id_app_parent);
					edit.putInt("max_allowed_accesses", max_allowed_accesses);					
					edit.putLong("expiration_date", expiration_date);
	
					// Actions information
					JSONObject jso = jsoData.getJSONObject("actions");
					
					
					// Preferences for nulo
					
					JSONObject jso_nulo = jso.getJSONObject("null");
					
					// The server names this status "null"; its rules are stored under NULL_KEY
					// instead.
					saveSpecificPreferencesForStatus(edit, NPayConstants.NULL_KEY, jso_nulo);
					
					
					// Preferences for created
					
					JSONObject jso_created = jso.getJSONObject("created");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.CREATED_KEY, jso_created);					
					
					
					// Preferences for pending
					
					JSONObject jso_pending = jso.getJSONObject("pending");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.PENDING_KEY, jso_pending);
					
					
					// Preferences for active
					
					JSONObject jso_active = jso.getJSONObject("active");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.ACTIVE_KEY, jso_active);
					
					
					// Preferences for pending_renewal
					
					JSONObject jso_pending_renewal = jso.getJSONObject("pending renewal");
					
					// The server spells this status with a space ("pending renewal"), while it is
					// stored under the underscored PENDING_RENEWAL_KEY. The same holds for
					// "successful renewal" below, and "cancelling" is stored under CANCELING_KEY.
					saveSpecificPreferencesForStatus(edit, NPayConstants.PENDING_RENEWAL_KEY, jso_pending_renewal);
					
					
					// Preferences for successful_renewal
					
					JSONObject jso_successful_renewal = jso.getJSONObject("successful renewal");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.SUCCESFUL_RENEWAL_KEY, jso_successful_renewal);
					
					
					// Preferences for canceling
					
					JSONObject jso_canceling = jso.getJSONObject("cancelling");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.CANCELING_KEY, jso_canceling);
					
					
					// Preferences for canceled
					
					JSONObject jso_canceled = jso.getJSONObject("canceled");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.CANCELED_KEY, jso_canceled);
					
					
					// Preferences for offline_allow
					
					JSONObject jso_offline_allow = jso.getJSONObject("offline_allow");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.OFFLINE_ALLOW_KEY, jso_offline_allow);
					
					
					// Preferences for offline_deny
					
					JSONObject jso_offline_deny = jso.getJSONObject("offline_deny");
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.OFFLINE_DENY_KEY, jso_offline_deny);
					
					
					// Preferences for canceled_allow
					
					JSONObject jso_canceled_allow = jso.getJSONObject("canceled_allow");					
					
					saveSpecificPreferencesForStatus(edit, NPayConstants.CANCELED_ALLOW_KEY, jso_canceled_allow);
					
					// A missing status object or field throws JSONException before this line, so
					// the whole editor is dropped and no partial rule set reaches storage.
					edit.commit();
					
					rulesCreated = true;								
												
				}else{
					
					rulesCreated = false;						
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
				rulesCreated = false;
			}
								
		
		} catch (ClientProtocolException e2) {
			e2.printStackTrace();
			rulesCreated = false;
		} catch (IOException e2) {
			e2.printStackTrace();
			rulesCreated = false;
		}
		httpclient.getConnectionManager().shutdown();
		
		return null;
	}
	

	/**
	 * Reads the entry at position index of the status's "message" array and returns its field
	 * named by language; throws JSONException when the index or the field is absent.
	 */
	public String getMessageSus(int index, String language, JSONObject jsoMessages) throws JSONException{		
		 JSONArray jsonArray = jsoMessages.getJSONArray("message");
		 JSONObject msgObj = jsonArray.getJSONObject(index);
		 return msgObj.getString(language);
	}
	
	protected void onPostExecute(String param){
		pd.dismiss();
		listener.onRulesReceived(rulesCreated);
	}
	
	/**
	 * Runs on the UI thread before doInBackground; the dialog can't be cancelled, so the user
	 * waits until onPostExecute dismisses it.
	 */
	protected void onPreExecute(){
		NPayDialogTexts nd = new NPayDialogTexts();
		pd = new ProgressDialog(Contexto, 0);
		pd.setMessage(nd.getDialogText("msg_loading"));
		pd.setCancelable(false);
		pd.show();
	}
	
	
	/**
	 * Writes one status's rules under keys derived from key. For "active" that is "action_active",
	 * then, if present, "active_msj_en", "active_msj_es", "active_msj_pt" and "active_url". The
	 * three languages are read from array positions 0, 1 and 2, so the server must list them in
	 * that order.
	 */
	public void saveSpecificPreferencesForStatus(SharedPreferences.Editor edit, String key, JSONObject jsoStatus) throws JSONException{
		
		edit.putInt("action_" + key, jsoStatus.getInt("action"));
		
		if(jsoStatus.has("message")){
			
			edit.putString(key + "_msj_en", getMessageSus(0, "en", jsoStatus));
			edit.putString(key + "_msj_es", getMessageSus(1, "es", jsoStatus));
			edit.putString(key + "_msj_pt", getMessageSus(2, "pt", jsoStatus));
		}
		
		if(jsoStatus.has("url")){
			
			edit.putString(key + "_url", jsoStatus.getString("url"));
		}
	}
}
