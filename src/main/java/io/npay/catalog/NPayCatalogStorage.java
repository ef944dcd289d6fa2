package io.npay.catalog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayHttpHelper;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the catalog and catalog_translations tables. requestCatalog and
 * recoverPurchasedItems block on the network, so they must run off the UI thread. The empty
 * listener lets updateDefaultCode pass this instance.
 */
public class NPayCatalogStorage implements OnCatalogReceivedListener{
	
	private Context context;
	
	private NPayQueryHandler dbHandler;
	
	
	/**
	 * Constructor method
	 * @param c the context
	 */
	public NPayCatalogStorage(Context c) {
		context = c;		
		dbHandler = new NPayQueryHandler(context);
	}	

	/**
	 * Escapes single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// Doubles each quote, so O'Neil becomes O''Neil. A null passes through, and concatenating
		// it into a literal yields the text 'null'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * When a cursor is moved to a db register, this method maps that register into a new NPayCatalog Item object
	 */
	private NPayCatalogItem cursorToItem(Cursor cursor) {
		
		// Column positions 0 to 10 must match the SELECT lists in getItemBySku and getItemsFromDB.
		NPayCatalogItem item = new NPayCatalogItem();
		item.setId_item(cursor.getString(0));
		item.setSku(cursor.getString(1));
		item.setCountry_code(cursor.getString(2));		
		item.setBase_price(cursor.getInt(3));
		item.setBase_currency_code(cursor.getString(4));
		item.setId_carrier(cursor.getString(5));		
		item.setId_rate(cursor.getString(6));
		item.setAmount(cursor.getInt(7));
		item.setCurrency_code(cursor.getString(8));
		item.setI_type(cursor.getInt(9));
		item.setPurchased(cursor.getInt(10));
		
		return item;
	}
	
	private NPayTranslation cursorToTranslation(Cursor cursor) {
				
		// Expects the columns language_code, name and description, in that order.
		return new NPayTranslation(cursor.getString(0), cursor.getString(1), cursor.getString(2));
	}
	
	/**
	 * This method save the result of each catalog parsing step (after a call to the catalog) into the local db for the NPay catalog item object fetched
	 */
	private void jsonToDB(JSONObject jsonObject, int type, int purchased){
		
		try {
			
			String sku = escapeSql(jsonObject.getString("sku"));
			String id_item = escapeSql(jsonObject.getString("id_item"));
			JSONObject billing = jsonObject.getJSONObject("billing");
			JSONArray details = jsonObject.getJSONArray("details");
			String query;
			
			Cursor c = dbHandler.select("SELECT sku FROM catalog WHERE sku = '"+sku+"' LIMIT 1;");	
			
			if (c != null && c.getCount() > 0) {
				c.close();
				// The update sets status back to 1, so an item dropped earlier becomes visible
				// again. It also overwrites purchased: a catalog refresh writes 0 and a restore
				// writes 1.
				query = "UPDATE catalog SET id_item = '"+id_item+"', country_code = '"+escapeSql(billing.getString("country_code"))+"', base_price = "+billing.getInt("base_price")+", " +
						"base_currency_code = '"+escapeSql(billing.getString("base_currency_code"))+"', id_carrier = '"+escapeSql(billing.getString("id_carrier"))+"', id_rate = '"+escapeSql(billing.getString("id_rate"))+"', " +
						"amount = "+billing.getInt("amount")+", currency_code = '"+escapeSql(billing.getString("currency_code"))+"'," +
						" i_type = "+type+", purchased="+purchased+", status = 1 WHERE sku = '"+sku+"';";
				
				dbHandler.update(query);	
			}
			else{
				c.close();
				query ="INSERT INTO catalog (id_item, sku, country_code, base_price, base_currency_code, id_carrier, id_rate, amount, currency_code, i_type, purchased)" +
						" VALUES ('"+id_item+"', '"+sku+"', '"+escapeSql(billing.getString("country_code"))+"', "+billing.getInt("base_price")+", '"+escapeSql(billing.getString("base_currency_code"))+"', " +
								"'"+escapeSql(billing.getString("id_carrier"))+"', '"+escapeSql(billing.getString("id_rate"))+"', "+billing.getInt("amount")+", '"+escapeSql(billing.getString("currency_code"))+"',"+type+","+purchased+");";
				
				dbHandler.insert(query);
			}
			
			//Each sku has to have several translations for the different languages available on the app.
			for(int i = 0; i < details.length();i++){	
				JSONObject languageDetail = details.getJSONObject(i);
				
				Cursor m = dbHandler.select("SELECT sku FROM catalog_translations WHERE sku = '"+sku+"' AND language_code = '"+escapeSql(languageDetail.getString("language_code"))+"' LIMIT 1;");	
				
				if (m != null && m.getCount() > 0) {
					m.close();
					query = "UPDATE catalog_translations SET name = '"+escapeSql(languageDetail.getString("name"))+"', " +
							"description = '"+escapeSql(languageDetail.getString("description"))+"' WHERE sku = '"+sku+"' AND language_code = '"+escapeSql(languageDetail.getString("language_code"))+"';";
					
					dbHandler.update(query);
				}
				else{
					m.close();
					query = "INSERT INTO catalog_translations (sku, language_code, name, description)" +
						" VALUES ('"+sku+"', '"+escapeSql(languageDetail.getString("language_code"))+"', '"+escapeSql(languageDetail.getString("name"))+"', " +
								"'"+escapeSql(languageDetail.getString("description"))+"');";
					dbHandler.insert(query);
				}
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * This method gets the catalog item local saved by a specific sku
	 * @param {@link String} the sku that is used to find the item
	 * @return {@link NPayCatalogItem} 
	 */
	public NPayCatalogItem getItemBySku(String sku){
		
		// If the sku is absent or inactive, an empty item is returned with a null sku and null
		// translations.
		NPayCatalogItem item = new NPayCatalogItem();
		
		// Only active (status 1) items are found.
		Cursor c = dbHandler.select("SELECT id_item, sku, country_code, base_price, base_currency_code, id_carrier,"
				+"id_rate, amount,currency_code,i_type,purchased FROM catalog WHERE status = 1 AND sku = '"+escapeSql(sku)+"'LIMIT 1;");	
		
		
		if (c != null && c.getCount() > 0) {
			
			c.moveToFirst();
			item = cursorToItem(c);	
			c.close();
			
			List<NPayTranslation> translations = new ArrayList<NPayTranslation>();
			
			Cursor m = dbHandler.select("SELECT language_code, name, description FROM catalog_translations WHERE sku = '"+escapeSql(sku)+"';");
			
			if (m != null && m.getCount() > 0) {
				m.moveToFirst();

				while (!m.isAfterLast()) {
					
					translations.add(cursorToTranslation(m));
					m.moveToNext();
				}		
			}
			m.close();			
			item.setTranslations(translations);
		}
		else{
			c.close();
		}
		
		return item;
	}
	
	/**
	 * This method gets the list of catalog items saved on the local assets. If the flag is true, the list being looked for are the purchased
	 * (non consumable) items. Otherwise a list of all available items is wanted.
	 * @param {@link boolean} flag indicating that this list is required for purchase actions only related to non consumable items
	 * @return {@link List<NPayCatalogItem>} the list of catalog items
	 */
	public List<NPayCatalogItem> getItemsFromDB(boolean flag){
		
		List<NPayCatalogItem> itemList = new ArrayList<NPayCatalogItem>();
		
		// flag true gives purchased non-consumables whatever their status. flag false gives all
		// active items.
		String query = "SELECT id_item, sku, country_code, base_price, base_currency_code, id_carrier,"
				+"id_rate, amount,currency_code,i_type,purchased FROM catalog ";
		
		//If we want purchased items
		if(flag){
			query += "WHERE purchased = 1 AND i_type = 1";
		}
		//In case we just need available items
		else{
			query += "WHERE status = 1";
		}
		
		Cursor c = dbHandler.select(query);		
		
		if (c != null && c.getCount() > 0) {
		
			c.moveToFirst();

			while (!c.isAfterLast()) {
				NPayCatalogItem item = cursorToItem(c);
								
				//For every catalog item, the related translations are saved on the same object.
				//First, we search for the available translations of each sku
				Cursor m = dbHandler.select("SELECT language_code, name, description FROM catalog_translations WHERE sku = '"+escapeSql(item.getSku())+"';");
				List<NPayTranslation> translations = new ArrayList<NPayTranslation>();
				
				if (m != null && m.getCount() > 0) {
					m.moveToFirst();

					while (!m.isAfterLast()) {
						
						translations.add(cursorToTranslation(m));
						m.moveToNext();
					}
				}
				m.close();
				item.setTranslations(translations);
				
				itemList.add(item);
				c.moveToNext();				
			}
			c.close();
		}
		else{
			c.close();
		}
		
		return itemList;		
	}	

	/**
	 * This method executes a call to NPay API with the data of the registration saved locally on the parameters provided
	 * @param sdkKey {@link String} the key for the app
	 * @param imsi {@link String} the imsi code of fhte user device
	 * @param id_customer {@link String} the unique id customer of the user
	 * @param countryCode {@link String} the code of the country (ISO 3166-1 alpha-2)
	 * @param id_carrier {@link String} the id for the carrier of teh user
	 * @return {@link boolean} true if the call have been executed successfuly
	 */
	public boolean recoverPurchasedItems(String id_customer, String sdkKey, String imsi, String countryCode, String id_carrier){
		
		//First, check if the catalog is available
		if(!isCatalogAvailable()){
			//If the catalog is not available, then it is required to call the catalog
			requestCatalog(sdkKey, imsi, countryCode, id_carrier);
		}
		
		//parameters for the request	
		String parameters = "sdk_key="+sdkKey+"&id_customer="+id_customer;
		String response = null;
				
		parameters = imsi.length() > 0 ? parameters + "&imsi="+imsi : parameters;
		parameters = countryCode.length() > 0 ? parameters + "&country_code="+countryCode : parameters;
		parameters = id_carrier.length() > 0 ? parameters + "&id_carrier="+id_carrier : parameters;	
		
		NPayNetworkHelper.c = context;
		
		//Status of the connection
		int conStatus = NPayNetworkHelper.getConnectivityStatus();	
		
		// When offline, response stays null and the method returns false.
		if(conStatus > 0){	
			
			try {
				response = NPayHttpHelper.executeHttpGet("https://api.billing.example/inapp/v1/transaction/restore", parameters);
			} catch (Exception e) {
				
				e.printStackTrace();
				return false;
			}
		}		
		if (response == null) {
			
			return false;
		}else{
			
			JSONObject meta_obj = null;
			
			/*
			 * Once the API call is executed, the result will be a JSON object string. The following methods allows the parsing of this object
			 * in order to get the catalog details
			 */
			try {
				JSONObject jsonResult = new JSONObject(response);				
				meta_obj = jsonResult.getJSONObject("meta");
				// The status code is compared as the string "200".
				if(meta_obj.getString("code").equals("200")){
					
					JSONArray consumable = jsonResult.getJSONArray("data");	
					
					for(int i = 0; i < consumable.length(); i++){
						JSONObject jsonObject = consumable.getJSONObject(i);
						// Every restored item is stored as non-consumable (1) and purchased (1).
						jsonToDB(jsonObject, 1, 1);
					}
					return true;
				}
				/*
				 * If the response code is other different to 200, then a message is printed with the result of the call.
				 */
				else{
					
					final NPayDialogTexts dialog_body = new NPayDialogTexts();
					
					((Activity) context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							new NPayCustomView(context, null).alertDialogGeneric(NPayConstants.ACCEPTANCE_BUTTON, dialog_body.getDialogText("msg_purchases_not_found"),
									dialog_body.getDialogText("title_purchases_not_found"), dialog_body.getDialogText("btn_accept"));
						}
					});	
					
					return false;
				}	
				
			} catch (JSONException e) {
				
				// Malformed JSON falls through to return false.
				e.printStackTrace();
			}				
		}
		
		return false;
	}
	
	/**
	 * This method checks if the main catalog table have items or not. If is empty, is because the catalog is not available.
	 * @return {@link boolean} true if the catalog results available
	 */
	public boolean isCatalogAvailable(){
		
		// Any row, active or not, counts as available.
		boolean isAvailable = true;
		
		Cursor m = dbHandler.select("SELECT sku FROM catalog;");	
		
		if (m.getCount() > 0) {
			m.close();
			isAvailable = true;				
		}
		else{
			m.close();
			isAvailable = false;
		}
		return isAvailable;
	}

	
	/**
	 * This method executes a call tp NPAy API (in a synchronous wasy) with the data of the registration saved locally on the parameters provided
	 * @param sdkKey {@link String} the key for the app
	 * @param imsi {@link String} the imsi code of fhte user device
	 * @param countryCode {@link String} the code of the country (ISO 3166-1 alpha-2)
	 * @param id_carrier {@link String} the id for the carrier of the user
	 * @return {@link boolean} true if the call have been executed successfully
	 */
	public boolean requestCatalog(String sdkKey, String imsi, String countryCode, String id_carrier){
		
		//parameters for the HTTP Get request
		String parameters = "sdk_key="+sdkKey;
				
		parameters = imsi.length() > 0 ? parameters + "&imsi="+imsi : parameters;
		parameters = countryCode.length() > 0 ? parameters + "&country_code="+countryCode : parameters;
		parameters = id_carrier.length() > 0 ? parameters + "&id_carrier="+id_carrier : parameters;		
		
		String response = null;
		NPayNetworkHelper.c = context;		

		//Status of the connection
		int conStatus = NPayNetworkHelper.getConnectivityStatus();	
		
		if(conStatus > 0){
			
			try {
				response = NPayHttpHelper.executeHttpGet("https://api.billing.example/inapp/v1/catalog", parameters);
				
				// A null response from the helper means no catalog, so the method returns false.
				if (response == null) {				
					
					return false;					
				}
			} catch (Exception e) {				
				e.printStackTrace();
				return false;
			}	
			
			JSONObject jsonObject = new JSONObject();
			JSONObject meta_obj = new JSONObject();
			JSONArray consumable = new JSONArray(), non_consumable = new JSONArray();

			/*
			 * Once the API call is executed, the result will be a JSON object string. The following methods allows the parsing of this object
			 * in order to get the catalog details
			 */
			try {
				jsonObject = new JSONObject(response);

				meta_obj = jsonObject.getJSONObject("meta");
				if(meta_obj.getString("code").equals("200")){
					
					// Holds quoted, escaped skus. toString of ['a', 'b'] gives "['a', 'b']", which
					// the replacements below turn into "('a', 'b')".
					List<String> activeSkuList = new ArrayList<String>();
					
					consumable = jsonObject.getJSONObject("data").getJSONArray("consumable");
					non_consumable = jsonObject.getJSONObject("data").getJSONArray("non_consumable");
					
					//Parsing for consumables and each step of the parsing is saved on the local DB
					for(int i = 0; i < consumable.length(); i++){						
						
						JSONObject jsonObject_con = consumable.getJSONObject(i);
						// Consumables are stored with i_type 0 and purchased 0.
						jsonToDB(jsonObject_con, 0, 0);	
						activeSkuList.add("'"+escapeSql(consumable.getJSONObject(i).getString("sku"))+"'");
					}
					
					//same step than before, but for non consumable types
					for(int i = 0; i < non_consumable.length(); i++){						
						
						JSONObject jsonObject_noncon = non_consumable.getJSONObject(i);
						// Non-consumables are stored with i_type 1 and purchased 0, which clears
						// any earlier restore flag until the next restore.
						jsonToDB(jsonObject_noncon, 1, 0);	
						activeSkuList.add("'"+escapeSql(non_consumable.getJSONObject(i).getString("sku"))+"'");
					}
					
					//Now, the items non active are saved with the inactive (status 0) flag turned.
					dbHandler.update("UPDATE catalog SET status = 0 WHERE sku NOT IN "+activeSkuList.toString().replace("[", "(").replace("]", ")")+" ;");					
					
					return true;
				}		
				/*
				 * If the response code is other different to 200, then a message is printed with the result of the call.
				 */
				else{
					
					final NPayDialogTexts dialog_body = new NPayDialogTexts();
					
					((Activity) context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							new NPayCustomView(context, null).alertDialogGeneric(NPayConstants.ACCEPTANCE_BUTTON, dialog_body.getDialogText("msg_catalog_not_found"),
									dialog_body.getDialogText("title_catalog_not_found"), dialog_body.getDialogText("btn_accept"));
						}
					});					
					
					return false;
				}			

			} catch (JSONException e) {			
				e.printStackTrace();
			}	
		}	
		return false;
	}	

	/**
	 * Intentionally empty. Catalog responses requested through updateDefaultCode are discarded.
	 */
	@Override
	public void OnCatalogReceived(int responseType, List<NPayCatalogItem> catalogList) {
	}
	
	
	/**
	 * This method saves the default country and carrier Id codes and then requests the catalog again with them
	 * @param countryCode {@link String} the code of the country (ISO 3166-1 alpha-2)
	 * @param id_carrier {@link String} the id for the carrier of the user
	 * @return {@link void}
	 */
	public void updateDefaultCode(String countryCode, String id_carrier){
		
		//Saving the default country and carrier Id codes 
		new NPayDeviceInfo(context).setDefaultCountryCode(countryCode);
		new NPayDeviceInfo(context).setDefaultCarrierCode(id_carrier);
		
		//Request the catalog with the new codes
		new NPayCatalog(context, this).getCatalog();
	}
	
	/**
	 * This method just saves the default country and default carrier Id codes for a user
	 * @param countryCode {@link String} the code of the country (ISO 3166-1 alpha-2)
	 * @param id_carrier {@link String} the id for the carrier of the user
	 * @return {@link void}
	 */
	public void updateDefaultCodes(String countryCode, String id_carrier){
		
		//Saving the default country and carrier Id codes 
		new NPayDeviceInfo(context).setDefaultCountryCode(countryCode);
		new NPayDeviceInfo(context).setDefaultCarrierCode(id_carrier);
	}
	
	/**
	 * This method just updates the status of a purchased item. This is needed during the item purchase process when is wanted to check if it has been previously purchased (only
	 * detectable with non consumable item types)
	 * @param itemSku {@link String} the purchase sku of the mentioned item 
	 * @return {@link boolean} 
	 */
	public boolean updatePurchaseStatus(String itemSku){
		// Returns the read-back flag, which is false for a sku with no row because nothing is
		// updated.
		dbHandler.update("UPDATE catalog SET purchased = 1 WHERE sku = '"+escapeSql(itemSku)+"';");	
		
		return getPurchasedStatus(itemSku);
	}
	
	/**
	 * This method checks the purchase status of an item
	 * @param sku {@link String} the purchase sku of the mentioned item 
	 * @return {@link boolean} return true if the item have been purchase before (status 1)
	 */
	public boolean getPurchasedStatus(String sku){
		boolean isPurchased = false;		
		
		Cursor c = dbHandler.select("SELECT purchased FROM catalog WHERE sku = '"+escapeSql(sku)+"' LIMIT 1;");
		int purchasedFlag;	
		
		if (c != null && c.getCount() > 0) {
			
			c.moveToFirst();
			purchasedFlag = c.getInt(0);
			// Only 1 counts as purchased.
			isPurchased = purchasedFlag == 1 ? true : false;
		}
		c.close();
		
		return isPurchased;
	}

}
