/*
 * Entry point for a subscription check that chooses between an online and an offline path.
 * getSubscriptionStatus checks connectivity; online, it fetches the rules when none are cached or
 * they have expired, and onRulesReceived then calls checkSubscription, otherwise it calls
 * checkSubscription directly. checkSubscription reads the stored msisdn and starts the status
 * task. Offline, the answer rests only on the cached "allowed_accesses" counter. context serves
 * preferences and the database, while extContext hosts the task, dialogs and the UI thread.
 */
package io.npay.subscriptions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.resources.NPayGetSuscriptionRules;
import io.npay.resources.NPayInfoHelper;
import io.npay.resources.OnSubscriptionRulesReceivedListener;
import io.npay.user_credentials.NPayProcessHandler;

public class NPaySubscription extends NPayProcessHandler implements OnSubscriptionRulesReceivedListener{
	private OnSubscriptionStatusReceivedListener onSubscriptionStatusReceivedListener;
	/**
	 * extContext is cast to Activity on the offline path, so it must be one there.
	 */
	private Context extContext, context;
	NPayDeviceInfo deviceInfo;
	private NPayQueryHandler qh;

	public NPaySubscription(Context c ,OnSubscriptionStatusReceivedListener onSubscriptionStatusReceivedListener,Context extContext) {
		this.extContext = extContext;
		context = c;
		deviceInfo = new NPayDeviceInfo(context);
		this.onSubscriptionStatusReceivedListener  = onSubscriptionStatusReceivedListener;
		this.qh =  new NPayQueryHandler(context);
	}
	/**
	 * Builds the query from the SDK key, the first stored msisdn (empty when there is no row or it
	 * is null), and the default country and carrier codes, then runs the status task, which
	 * answers the listener; an exception before execute leaves the listener uncalled.
	 */
	public void checkSubscription(){	
		try {
			String sdkKey = deviceInfo.getSdkKey();
			NPayAsyncSubscriptionStatusTask task = new NPayAsyncSubscriptionStatusTask(onSubscriptionStatusReceivedListener,extContext);		
			String msisdn="";		
			String query = "SELECT msisdn FROM user_credentials LIMIT 1";
			Cursor cursor = qh.select(query);
			if(cursor.getCount()==1){
				msisdn = cursor.getString(0);				
				if(msisdn==null) msisdn="";				
			}
			cursor.close();	
			deviceInfo.setMsisdn(msisdn);
			task.execute("https://api.subscription-service.example/subscriptions/v1/parent_subscription/status","sdk_key="+sdkKey+"&msisdn="+msisdn +"&country="+NPayDeviceInfo.getDefaultCountryCode(context)+"&carrier="+NPayDeviceInfo.getDefaultCarrierCode(context));	
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	@Override
	public void paymentAction(boolean actionCompleted) { // Not used
	}

	@Override
	public void getSubscriptionStatus() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("susc_preferences",Activity.MODE_PRIVATE);
		// The helper's static context is set before the connectivity check reads it.
		NPayNetworkHelper.c = extContext;
		if(NPayNetworkHelper.getOnlineStatus() != NPayConstants.TYPE_NOT_CONNECTED){ //Active network connection
			int rulesObtained = sharedPreferences.getInt("rules_obtained", 0);
			long expirationDate = sharedPreferences.getLong("expiration_date", 0);
			// A missing expiration_date reads as 0, so cached rules with no date are always
			// refreshed.
			if(rulesObtained == 0 || System.currentTimeMillis() >= expirationDate){
				NPayGetSuscriptionRules gsr	= new NPayGetSuscriptionRules(extContext, this);
				// The outcome returns through onRulesReceived.
				gsr.execute(null,null,null);
			}else{
				checkSubscription();
			}			
		}else{ // Device without connection
			int rulesObtained = sharedPreferences.getInt("rules_obtained", 0);
			if(rulesObtained == 0){//If rules obtained is 0 then we can not proceed because there is no defined rules
				NPayNetworkHelper.showNoNetworkAlertDialog(null);
			}else{
				String systemLanguage =	NPayInfoHelper.getSystemLanguage();
				int allowedAccesses = sharedPreferences.getInt("allowed_accesses", 0);
				if(allowedAccesses>0){  // Has allowed accesses?
					// Each offline check uses up one access: with 2 stored, it stores 1 and
					// allows.
					allowedAccesses--;
					SharedPreferences.Editor editor = sharedPreferences.edit();//Consume one offline access
					editor.putInt("allowed_accesses",allowedAccesses);
					editor.commit();
					final String showMessage = sharedPreferences.getString(NPayConstants.OFFLINE_ALLOW_KEY+"_msj"+"_"+systemLanguage,null);
					final NPayDialogTexts dt = new NPayDialogTexts();
					if(showMessage!=null){  //Has alert message?
						((Activity) extContext).runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								NPayCustomView nc = new NPayCustomView(extContext, null);	
								nc.alertSubscriptionListenerDialog(showMessage, dt.getDialogText("title_network_not_found"),dt.getDialogText("btn_accept"), onSubscriptionStatusReceivedListener,true);								
							}
						});						
					}else{// Has not alert message, display neutral result
						onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(true); // Unknown status - allow
					}
				}else{//No allowed accesses
					final String showMessage = sharedPreferences.getString(NPayConstants.OFFLINE_DENY_KEY+"_msj"+"_"+systemLanguage,null);
					final NPayDialogTexts dt = new NPayDialogTexts();
					if(showMessage!=null){  //Has alert message?
						((Activity) extContext).runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								NPayCustomView nc = new NPayCustomView(extContext, null);
								nc.alertSubscriptionListenerDialog(showMessage, dt.getDialogText("title_network_not_found"),dt.getDialogText("btn_accept"), onSubscriptionStatusReceivedListener,false);								
							}
						});
					}else{// Has not alert message, display neutral result
						// Offline with no accesses left and no message, access is denied.
						onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(false);  // Unknown status -deny
					}
				}
			}			
		}		
	}
	@Override
	public void onRulesReceived(boolean rulesReceived) {
		if(rulesReceived){ 
			checkSubscription();
		}else{ // Error when try to receive the rules.
			onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(false);    
		}

	}

}
