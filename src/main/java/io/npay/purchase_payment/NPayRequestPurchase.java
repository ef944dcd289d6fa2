/*
 * Sends one checkout for a catalog item and reports the outcome. SendData reads the stored
 * credential row, adds the item fields and the chosen payment profile, and posts them through
 * NPaySendRequestPurchase with this object as delegate. processResult then parses the reply: on
 * code 200 it updates the item's purchase status, reconciles the stored credentials with the
 * customer, token and uuid returned, and passes an NPayResponseData to the listener. Every path
 * ends in SendFinalStatus, which picks the dialog from status. setItemCatalog and setCatalog must
 * be called before SendData, because item and catalog are both used without a check.
 */
package io.npay.purchase_payment;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.resources.NPayConstants;
import io.npay.user_credentials.NPayProcessHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NPayRequestPurchase extends NPayProcessHandler implements NPayAsyncResponse { 
	private NPayDialogTexts dialogTexts = new NPayDialogTexts();
	private NPayQueryHandler qh;
	private NPayCatalogStorage catalog;
	private NPayCatalogItem item;
	private OnPurchaseDataListener onPurchaseDataListener;
	private JSONArray paymentMethods;
	/**
	 * Optional profile id; null is sent as an empty value.
	 */
	private String paymentProfile;
	Context context;
	/**
	 * Filled from the server reply in processResult; status decides which dialog SendFinalStatus
	 * shows.
	 */
	public String 
	status, 
	id_trx,
	currency_code;
	public int response_code; 
	private NPayCustomView cv;

	public NPayRequestPurchase(Context c, NPayQueryHandler queryHandler, NPayCustomView customView, OnPurchaseDataListener opdl) { 
		context = c;
		qh = queryHandler;
		cv = customView;
		onPurchaseDataListener = opdl;
		
	}

	
	
	

	public void SendData(){
		// The sender posts in the background and calls processResult on this object when done.
		NPaySendRequestPurchase sender = new NPaySendRequestPurchase();
		sender.delegate = this;
		// Indexes 0 to 4 follow the column order in this query: customer id, sdk key, msisdn,
		// token, uuid.
		Cursor c_user = qh.select("SELECT id_user_npay, sdk_key, msisdn, token_mobile, uuid FROM user_credentials LIMIT 1");
		String id_customer =  c_user.getString(0);
		String sdk_key =  c_user.getString(1);
		String msisdn = c_user.getString(2);
		String token_mobile = c_user.getString(3);
		String uuid= c_user.getString(4);
		c_user.close();
		// Each argument after the URL is "name=value". The sender splits at the first '=', so item
		// values may contain '=', and a null profile turns into "profile=" with an empty value.
		String profile = getPaymentProfile()==null?"":getPaymentProfile();
		// The result handler will use this object to process the data
		sender.execute("https://api.payments.example/inapp/v1/checkout",
							"id_item="+item.getId_item(), 
							"description="+item.getDescription(),
							"item_name="+item.getName(),
							"id_rate="+item.getId_rate(),
							"language_code="+item.locale,
							"sku="+item.getSku(),
							"item_type="+item.getI_type(), 
							"id_customer="+id_customer,
							"sdk_key="+sdk_key,
							"msisdn="+msisdn,
							"mobile_account_token="+token_mobile,
							"uuid="+uuid,
							"profile="+profile
							); 

	}


	 



/**
 * "success" shows the success alert with an exit button and "failed" the failure alert with
 * cancel. null or any other text, such as "request error", shows the request-error alert.
 */
public void SendFinalStatus(){  

	if(status == null){
		String msg ="";
		String title = "";
		title = dialogTexts.getDialogText("title_purchase_request_error");
		msg = dialogTexts.getDialogText("msg_purchase_request_error");
		Log.i(NPayConstants.START_PAYMENT_ERROR_TAG,"ERROR");    
			cv.alertDialog(NPayConstants.EMPTY_BUTTON,NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, msg, title, this); 
		 
	
	}else if(status.equals("success")){
		String msg = "";
		String title = "";
		title = dialogTexts.getDialogText("title_purchase_success");
		msg = dialogTexts.getDialogText("msg_purchase_success");
		Log.i(NPayConstants.START_PAYMENT_INFO_TAG,"SUCCESS");  
	 cv.alertDialog(NPayConstants.EMPTY_BUTTON,NPayConstants.EMPTY_BUTTON, NPayConstants.EMPTY_BUTTON, NPayConstants.EXIT_BUTTON, msg, title, this); 
		
			
	}else if(status.equals("failed")){
		String msg = "";
		String title = "";
		Log.i(NPayConstants.START_PAYMENT_INFO_TAG,"FAILED");
		title = dialogTexts.getDialogText("title_purchase_failed");
		msg = dialogTexts.getDialogText("msg_purchase_failed");  
		cv.alertDialog(NPayConstants.EMPTY_BUTTON,NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, msg, title, this); 		
		 

	}else{
		String msg ="";
		String title = "";
		Log.i(NPayConstants.START_PAYMENT_ERROR_TAG,"ERROR");
		title = dialogTexts.getDialogText("title_purchase_request_error");
		msg = dialogTexts.getDialogText("msg_purchase_request_error");
		cv.alertDialog(NPayConstants.EMPTY_BUTTON,NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, msg, title, this); 
	
	} 
		
			
}

	
	@Override
	public void processResult(String result) {
		try{
		JSONObject jsonRootObject = new JSONObject(result); 
			JSONObject jsonObject = jsonRootObject.getJSONObject("meta");
			response_code = jsonObject.getInt("code");
			// Only code 200 counts as accepted. Any other code takes status from data.status; for
			// example {"meta":{"code":400},"data":{"status":"failed"}} shows the failure dialog.
			if(response_code == 200){
			// The catalog is updated before the data fields are read, so a reply missing one of
			// them still updates the status, then ends in the catch.
			catalog.updatePurchaseStatus(item.getSku());
			JSONObject jatos = jsonRootObject.getJSONObject("data");
			id_trx = jatos.getString("id_tx");
			currency_code = jatos.getString("currency_code");
			String mobile_account_token = jatos.getString("mobile_account_token");
			String id_customer = jatos.getString("id_customer");
			String sku = jatos.getString("sku");
			String checkout = jatos.getString("id_checkout");
			String uuid = jatos.getString("uuid");
			status = jatos.getString("status"); 
			// The credentials live in the row with id 1; an existing row is compared against the
			// reply, and with no row one is inserted holding only the customer id.
			Cursor c_user = qh.getContentById("user_credentials", 1);
			if(c_user.getCount()==1){
				String id_user_npay =c_user.getString(c_user.getColumnIndex("id_user_npay"));
				String token = c_user.getString(c_user.getColumnIndex("token_mobile"));
					String regisUUID = c_user.getString(c_user.getColumnIndex("uuid"));
					// The row stays unchanged when the stored customer id and token are non-empty
					// and equal the reply's, and the uuid matches or the reply's uuid is empty;
					// otherwise it is rewritten.
					if(!(id_user_npay.length() == 0) && !(token.length() == 0) && id_user_npay.equals(id_customer)&& mobile_account_token.equals(token)						&& (uuid.length() >0? uuid.equals(regisUUID):true)){
					c_user.close();
				}else{
					// registered becomes "1" only when the reply carries a uuid.
					String register = uuid.length()>0? "1": "0";
				// Server values are quoted into SQL literals, so embedded quotes are doubled
				String userCredentials = "UPDATE user_credentials SET registered='"+register+"', uuid='"+uuid.replace("'", "''")+"', id_user_npay='"+id_customer.replace("'", "''")+"', token_mobile='"+mobile_account_token.replace("'", "''")+"' WHERE id=1"; 
				c_user.close();
				qh.update(userCredentials);
				}
					
			}else if(c_user.getCount()==0){
				 
				c_user.close();
				String userCredentials = "INSERT INTO user_credentials (id, id_user_npay) VALUES (1,'"+id_customer.replace("'", "''")+"')";  
				qh.insert(userCredentials);
			}
			NPayResponseData npd = new NPayResponseData(id_trx,sku,status,checkout,id_customer); 
			onPurchaseDataListener.onPurchaseDataReceive(npd);
			
		} else{
			JSONObject jatos = jsonRootObject.getJSONObject("data");
			status = jatos.getString("status"); 
		}
		}
		catch(Exception e){
			// Any failure here, including a missing JSON field or an error thrown by the listener,
			// becomes status "request error".
			status = "request error";
		}
		// Runs on every path, after the listener on a successful checkout.
		SendFinalStatus();
	}

 


	/**
	 * This class does nothing for these inherited hooks.
	 */
	@Override
	public void getSubscriptionStatus() {


	}

	@Override
	public void paymentAction(boolean verified) {

	}




	public void setCatalog(NPayCatalogStorage npayCatalogStorage) { 
		catalog = npayCatalogStorage;
	}




	public void setItemCatalog(NPayCatalogItem item) { 
		this.item = item;
	}




	public JSONArray getPaymentMethods() {
		return paymentMethods;
	}




	public void setPaymentMethods(JSONArray paymentMethods) { 
		this.paymentMethods = paymentMethods;
	}




	public String getPaymentProfile() {
		return paymentProfile;
	}




	public void setPaymentProfile(String paymentProfile) { 
		this.paymentProfile = paymentProfile;
	}

}
