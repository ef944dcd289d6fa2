/*
 * Asks a remote service for a subscription's status on a background thread and turns the reply
 * into an allow or deny answer for the listener. onPreExecute shows a progress dialog that cannot
 * be cancelled. doInBackground performs a GET with the URL and query passed as the two execute
 * arguments. onPostExecute dismisses the dialog, parses the JSON and maps the status string to a
 * key. doActionRule reads the action number stored for that key in the "susc_preferences" store,
 * may update the "allowed_accesses" counter, shows any stored message and may open a redirect URL;
 * for canceled subscriptions setSubscriptionIsStillValid must run first because the rule reads the
 * flag it sets.
 */
package io.npay.subscriptions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.network_resource.NPayHttpHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayInfoHelper;

import java.util.Calendar;

import org.json.JSONObject;

public class NPayAsyncSubscriptionStatusTask extends AsyncTask<String, String, String> {
	public Context context;
	private ProgressDialog pd;
	private  OnSubscriptionStatusReceivedListener onSubscriptionStatusReceivedListener;
	/**
	 * Set only by setSubscriptionIsStillValid; it stays false unless that ran on this instance, so
	 * action 3 redirects for any other status.
	 */
	private boolean subscriptionIsStillValid;

	/* Response codes */
	public int response_code;

	public NPayAsyncSubscriptionStatusTask(OnSubscriptionStatusReceivedListener onSubscriptionStatusReceivedListener,Context c) {
		this.onSubscriptionStatusReceivedListener = onSubscriptionStatusReceivedListener;
		this.context = c;
	}
	private boolean getSubscriptionIsStillValid() {
		return subscriptionIsStillValid;
	}
	/**
	 * The period starts at the update time when present (-1 marks it absent), else at creation;
	 * both are in seconds, and the 1000L factor makes the product a long so it cannot overflow
	 * int.
	 */
	private void setSubscriptionIsStillValid(int created_timestamp,int updated_timestamp,String interval,int interval_count) {
		long auxDate = created_timestamp*1000L;
		if(updated_timestamp != -1) auxDate = updated_timestamp*1000L;
		long targetDate  = 0;
		
		if(interval.equals(NPayConstants._DAY_INTERVAL)){
			targetDate = 	NPayConstants._DAY;
		}else if(interval.equals(NPayConstants._WEEK_INTERVAL)){
			targetDate = 	NPayConstants._WEEK_DAYS;
		}else if(interval.equals(NPayConstants._MONTH_INTERVAL)){
			targetDate = 	NPayConstants._MONTH_DAYS;
		}else if(interval.equals(NPayConstants._YEAR_INTERVAL)){
			targetDate = 	NPayConstants._YEAR_DAYS;
		}
		// End of period is the start day's midnight plus days per interval times interval_count
		// times the day length; for example, a 7-day interval with interval_count 2 gives start
		// midnight plus 14 day lengths.
		targetDate = stripDateInMillis(auxDate)+(targetDate*interval_count*NPayConstants._DAY_MS);
		long actualTime = System.currentTimeMillis(); 
		// Both sides are cut to midnight, so validity changes per calendar day, not per hour.
		actualTime = stripDateInMillis(actualTime);
		// Reaching the target day itself already counts as expired.
		if(actualTime >= targetDate){ // Subscription expired
			this.subscriptionIsStillValid = false;
		}else{ // Subscription is canceled but still valid.
			this.subscriptionIsStillValid = true;
		}
	}
	/**
	 * Returns the local midnight that starts the day containing millisDate, using the default time
	 * zone.
	 */
	private long stripDateInMillis(long millisDate){
		Calendar cal = Calendar.getInstance();
		cal.setLenient(false);
		cal.setTimeInMillis(millisDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	/**
	 * Returns whether access is allowed for the status key. A missing "action_"+key gives -10,
	 * which falls to the default branch and denies; messages come from key+"_msj_"+language, and a
	 * Toast appears only when one is stored.
	 */
	public boolean doActionRule(String subscriptionStatus){
		boolean result = false;
		final SharedPreferences sp = context.getSharedPreferences("susc_preferences",Context.MODE_PRIVATE);
		String systemLanguage =	NPayInfoHelper.getSystemLanguage();
		int action =  sp.getInt("action_"+subscriptionStatus, -10);
		SharedPreferences.Editor editor = sp.edit();
		// Before the action runs, the counter is reset to the stored maximum for active, renewed
		// and canceling statuses, to 0 for the null status, and to 0 for canceled only once the
		// period has ended, so actions 4 and 5 decrement the refreshed value.
		if(subscriptionStatus.equals(NPayConstants.ACTIVE_KEY) || subscriptionStatus.equals(NPayConstants.SUCCESFUL_RENEWAL_KEY) ||subscriptionStatus.equals(NPayConstants.CANCELING_KEY)){
			editor.putInt("allowed_accesses",sp.getInt("max_allowed_accesses", 0));
			editor.commit();
		}else if(subscriptionStatus.equals(NPayConstants.NULL_KEY)){
			editor.putInt("allowed_accesses",0);
			editor.commit();
		
		}else if(subscriptionStatus.equals(NPayConstants.CANCELED_KEY)){
			if(!getSubscriptionIsStillValid()){ // Subscription expired, no accesses left
				editor.putInt("allowed_accesses",0);
				editor.commit();
			}
		}
		// Actions 0 and 2 deny and action 1 allows; each only shows the stored message.
		if(action ==  0){
			String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
			result = false;
			if(showMessage!=null){  
				Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
			}
			
		}else if(action == 1){	// Allow
			String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
			result = true;
			if(showMessage!=null){
				Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
			}
			
		}else if(action == 2){
			String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
			result = false;
			if(showMessage!=null){
				Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
			}
			
		}else if(action == 3){ // Redirect unless the canceled subscription is still valid
			if(getSubscriptionIsStillValid()){ // Subscription is canceled but still valid. Allow access								
				// While still valid, the decision is taken from the rules stored under
				// CANCELED_ALLOW_KEY through a recursive call.
				result = doActionRule(NPayConstants.CANCELED_ALLOW_KEY);
				
			}else{	// Applying expired to canceled actions
				result = false;				
				String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
				if(showMessage!=null){
					Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
				}
				// A per-status URL wins, else the general "subscription_url" is used.
				String redirectURL = sp.getString(subscriptionStatus+"_url",null);

				if(redirectURL==null){
					redirectURL = sp.getString("subscription_url","www");	
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
				// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}else if(action == 4){ // Allow a limited number of times
			String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
			if(showMessage!=null){
				Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
			}
			// With 3 stored, this call stores 2 and allows; with 0 or no value it denies and
			// leaves the counter unchanged.
			int times =  sp.getInt("allowed_accesses", 0);			
			if(times>0){
				times--;
				editor.putInt("allowed_accesses",times);
				editor.commit();
				result = true;
			}else{
				result = false;
			}		
		}else if(action == 5){ // Allow a limited number of times, starting from the maximum if unset
			String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
			if(showMessage!=null){
				Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
			}
			// -100 marks a counter that was never set; it is then seeded from
			// "max_allowed_accesses", so with a maximum of 5 the call stores 5, then 4, and
			// allows.
			int times =  sp.getInt("allowed_accesses", -100);
			if(times==-100){
				times =  sp.getInt("max_allowed_accesses", 0);
				editor.putInt("allowed_accesses",times);
				editor.commit();
			}
			if(times>0){
				times--;
				editor.putInt("allowed_accesses",times);
				editor.commit();
				result = true;
			}else{
				result = false;
			}	
		}else if(action == 6){ // Redirect unconditionally
			result = false;
			String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
			if(showMessage!=null){
				Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
			}
			String redirectURL = sp.getString(subscriptionStatus+"_url",null);

			if(redirectURL==null){
				redirectURL = sp.getString("subscription_url","www");	
			}	
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}else{ // by default
			result = false;
			String showMessage = sp.getString(subscriptionStatus+"_msj"+"_"+systemLanguage,null);
			if(showMessage!=null){
				Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
			}
		}
		return result;
	}

	@Override
	protected String doInBackground(String... get) {
		String responseBody = "";
		String url = get[0];
		try{
			responseBody = NPayHttpHelper.executeHttpGet(url,get[1]);
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseBody;
	}

	@Override
	protected void onPostExecute(String responseBody) {
		pd.dismiss();
		if(responseBody.equals("")){
			onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(false); 
		}else{
			JSONObject responseJson;
			try{
				responseJson = new JSONObject(responseBody);
				response_code = responseJson.getJSONObject("meta").getInt("code");

				if(response_code == 200){				
					JSONObject data =  responseJson.getJSONObject("data");
					String status = data.getString("status");
					String statusKey = "";
					boolean result = false;
					// A JSON null status read as the string "null" maps to NULL_KEY; an
					// unrecognized status runs no rule and leaves result false.
					if(status!=null && !status.equals("null")){
						if(status.equals("created")){				
							statusKey = NPayConstants.CREATED_KEY;
							result = doActionRule(statusKey);
						}else if(status.equals("pending")){
							statusKey = NPayConstants.PENDING_KEY;
							result = doActionRule(statusKey);
						}else if(status.equals("active")){
							statusKey = NPayConstants.ACTIVE_KEY;
							result = doActionRule(statusKey);
						}else if(status.equals("pending_renewal")){
							statusKey = NPayConstants.PENDING_RENEWAL_KEY;
							result = doActionRule(statusKey);
						}else if(status.equals("successful_renewal")){
							statusKey = NPayConstants.SUCCESFUL_RENEWAL_KEY;
							result = doActionRule(statusKey);
						}else if(status.equals("canceling")){
							statusKey = NPayConstants.CANCELING_KEY;
							result = doActionRule(statusKey);
						}else if(status.equals("canceled")){				
							statusKey = NPayConstants.CANCELED_KEY;
							// "created" is required and "updated" optional; a missing service
							// interval or count throws and ends in a denial.
							int created_timestamp = data.getInt("created");
							int updated_timestamp = data.optInt("updated",-1);							
							String interval = data.getJSONObject("service").getString("interval");
							int interval_count = data.getJSONObject("service").getInt("interval_count");													
							setSubscriptionIsStillValid(created_timestamp, updated_timestamp, interval, interval_count);
							result = doActionRule(statusKey);
						}
					}else{
						statusKey = NPayConstants.NULL_KEY;	
						result = doActionRule(statusKey);
					}
					onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(result); 
				}else{
					onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(false); 
				}
			}catch(Exception e){
				e.printStackTrace();
				onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(false); 
			}
		}
	}
	@Override
	protected void onPreExecute() {
		NPayDialogTexts dt = new NPayDialogTexts();		
		pd = new ProgressDialog(context,0);
		pd.setMessage(dt.getDialogText("msg_checking_subscription"));
		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		pd.setCancelable(false);
		pd.show();
	}
}
