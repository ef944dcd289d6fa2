package io.npay.catalog;

import io.npay.resources.NPayInfoHelper;

import java.util.List;

/**
 * This class describes an NPay catalog item. A catalog item its a class that represents a product that can be purchased on the user registered device.
 * It follows all the specifications and attributes provided by NPay API
 */
public class NPayCatalogItem {
	
	/**
	 * Filled through protected setters, so only this package or subclasses can populate an item.
	 */
	private String id_item;
	
	private String sku;
	
	/**
	 * Null until setTranslations is called.
	 */
	private List<NPayTranslation> translations;	
	
	private String country_code;
	
	private int base_price;
	
	private String base_currency_code;
	
	private String id_carrier;
	
	private String id_rate;
	
	/**
	 * Carrier price in cents, in currency_code. It is used for display only when id_rate is
	 * non-empty.
	 */
	private int amount;
	
	private String currency_code;
	
	private int i_type;
	
	private int purchased;
	
	/** The locale. */	
	public String locale = NPayInfoHelper.getSystemLanguage().toString().toLowerCase();
	
	/**
	 * Fallback language used when the locale has no translation.
	 */
	public String default_lang = NPayInfoHelper.DEFAULT_LANGUAGE;
	
	/**
	 * Constructor Method. Create an empty catalog item with a purchased flag with value 0 (not purchased item). 
	 */
	public NPayCatalogItem (){
		// Items built from the database overwrite this with the stored flag.
		purchased = 0;
	}
	
	/**
	 * This method returns the carrier's code of the item. this value will be dependent of the Carrier based price
	 * @return {@link String} containing the id carrier for the catalog item
	 */	
	protected String getId_carrier() {
		return id_carrier;
	}

	protected void setId_carrier(String id_carrier) {
		this.id_carrier = id_carrier;
	}

	/**
	 * This method returns the currency used for the amount of the item. The amount of the item will depend of the id_carrier value.
	 * If the there is not a carrier controlling the price of a user for that item (no id_carrier), then the price of the item will be 
	 * the base_currency (shown on this parameter)
	 * @return {@link String} containing the amount currency code for the catalog item
	 */
	protected String getCurrency_code() {
		return currency_code;
	}

	protected void setCurrency_code(String currency_code) {
		this.currency_code = currency_code;
	}

	/**
	 * This method returns the ISO 4217 three letter currency code for the currency of the base price (base_price) of the item in cents.
	 * @return {@link String} containing the base currency code for the catalog item
	 */
	protected String getBase_currency_code() {
		return base_currency_code;
	}
	
	protected void setBase_currency_code(String base_currency_code) {
		this.base_currency_code = base_currency_code;
	}
	
	/**
	 * This method returns the 2 letter country's code in ISO 3166-1 alpha-2 format. This parameter is useful to identify the available items for the country of the user on the case of
	 * international based catalog and country based items.
	 * @return {@link String} containing the country code
	 */
	protected String getCountry_code() {
		return country_code;
	}

	protected void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	/**
	 * This method returns the price in cents (amount) of the item.
	 * @return int containing the amount of the catalog item
	 */
	protected int getAmount() {
		return amount;
	}

	protected void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * This method returns the price of the item in cents base in the base currency code provided by NPay for all the international based catalog. 
	 * Always use this value to make pricing functions in a client like a price converted to a local user currency.
	 * @return int containing the base price of the catalog item
	 */
	protected int getBase_price() {
		return base_price;
	}

	protected void setBase_price(int base_price) {
		this.base_price = base_price;
	}

	/**
	 * This method returns the rate code NPay ID for the billing code. This id is useful to identify when the price of the rate applied is a carrier based price or not
	 * @return {@link String} containing the id rate of the catalog item
	 */
	public String getId_rate() {
		return id_rate;
	}

	protected void setId_rate(String id_rate) {
		this.id_rate = id_rate;
	}

	/**
	 * This method returns the NPay system ID string for the catalog item. This parameter is useful to track the use of a catalog item and the transactions of a user using this item.
	 * @return {@link String} containing the id of the catalog item
	 */
	public String getId_item() {
		return id_item;
	}

	protected void setId_item(String id_item) {
		this.id_item = id_item;
	}

	
	/**
	 * This method returns the name for the catalog item in the language specific of the local language setting of the user's device. 
	 * If there is not availableitems for the given language, then the default language will be used instead.
	 * @return {@link String} containing the name of the catalog item
	 */
	public String getName() {
		
		// The translations must be set first; otherwise the loop throws a NullPointerException.
		String languageName = "", defaultName = "";
		
		//Search for the translation in the translations list that fits the local and default language.
		for (NPayTranslation translation : getTranslations()) {
			
			// If several translations share a language code, the last one wins.
			if(translation.getLanguage_code().equals(locale)){
				languageName = translation.getName();
			}
			else if(translation.getLanguage_code().equals(default_lang)){
				defaultName = translation.getName();
			}
		}
		
		//If the local language name is not empty, then that name will be shown. Otherwise the default name will be.
		// Empty string when neither the locale nor "en" has a translation.
		return languageName.length() != 0 ? languageName : defaultName;
	}
	
	/**
	 * This method returns the description for the catalog item in the language specific of the local language setting of the user's device. 
	 * If there is not availableitems for the given language, then the default language will be used instead.
	 * @return {@link String} containing the description of the catalog item
	 */
	public String getDescription() {
		
		// Same lookup and fallback rules as getName.
		String languageDescription = "", defaultDescription = "";
		
		//Search for the translation in the translations list that fits the local and default language.
		for (NPayTranslation translation : getTranslations()) { 
			
			if(translation.getLanguage_code().equals(locale)){
				languageDescription = translation.getDescription();
			}
			else if(translation.getLanguage_code().equals(default_lang)){
				defaultDescription =  translation.getDescription();
			}
		}
		
		//If the local language description is not empty, then that description will be shown. Otherwise the default description will be.
		return languageDescription.length() != 0 ? languageDescription : defaultDescription;
	}
	
	protected void setTranslations(List<NPayTranslation> translations) {
		this.translations = translations;
	}

	protected List<NPayTranslation> getTranslations() {
		return translations;
	}
	
	protected int getPurchased() {
		return purchased;
	}

	protected void setPurchased(int purchased) {
		this.purchased = purchased;
	}

	/**
	 * This method returns an integer indicating the purchase type of the catalog item (consumable or non consumable item) in the registered device of a registered user. Value 0 corresponds to 
	 * a consumable item and 1 indicates a non consumable type item
	 * @return int containing the consumable status of the catalog item
	 */
	public int getI_type() {
		return i_type;
	}

	protected void setI_type(int i_type) {
		this.i_type = i_type;
	}
	
	/**
	 * This method returns a boolean indicating the purchase type of the catalog item (consumable or non consumable item)
	 * @return boolean containing the consumable status of the catalog item. <tt>true</tt> when the item is consumable
	 */
	public boolean isConsumable(){
		boolean isConsumable = false;
		
		// Only 0 is consumable. Any other value, not just 1, counts as non-consumable.
		if(i_type == 0){
			isConsumable = true;
		}
		
		return isConsumable;
	}
	
	/**
	 * This method returns a boolean value depending of the purchase history of a catalog item.
	 * @return boolean containing the previous purchase status of the catalog item. <tt>true</tt> if the item has been purchased previouly
	 */
	public boolean isPurchased(){
		boolean isPurchased = false;
		
		// Only 1 counts as purchased.
		if(purchased == 1){
			isPurchased = true;
		}
		
		return isPurchased;
	}

	/**
	 * This method returns the purchase sku of the item indicated by NPay API.
	 * @return {@link String} containing the purchase sku of the catalog item
	 */
	public String getSku() {
		return sku;
	}

	protected void setSku(String sku) {
		this.sku = sku;
	}

	
	@Override
	public String toString() {
		return "CatalogItem [id_item=" + id_item + ", sku=" + sku
				+ ", translations=" + translations + ", country_code="
				+ country_code + ", base_price=" + base_price
				+ ", id_carrier=" + id_carrier + ", id_rate=" + id_rate
				+ ", amount=" + amount + ", currency_code=" + currency_code
				+ ", i_type=" + i_type + ", purchased=" + purchased + "]";
	}

	public String getformattedLocalPrice(){
	    	
	    	// A non-empty id_rate selects the carrier price, and id_rate must not be null.
	    	// Example: amount 199 with "EUR" gives "1.99 EUR"; with an empty id_rate, base_price
	    	// 500 with "USD" gives "5.0 USD".
	    	return id_rate.length() > 0 ? String.valueOf(amount / 100.0F)+" "+currency_code: 
	    		String.valueOf(base_price / 100.0F)+" "+base_currency_code;
	}

	public String getformattedBasePrice(){
    
		return String.valueOf(base_price / 100.0F)+" "+base_currency_code;
	}	

}
