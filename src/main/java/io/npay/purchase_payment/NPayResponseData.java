/*
 * Holds a completed purchase's transaction id, sku, status, checkout id and customer id, built
 * from the checkout reply and handed to the purchase listener.
 */
package io.npay.purchase_payment;

public class NPayResponseData {

	private String 	id_trx,
	sku,
	status,
	id_checkout,
	id_customer;

	public NPayResponseData(String txid, String sku, String status, String idCheckout, String idCustomer) {
		id_trx = txid;
		this.sku = sku;
		this.status = status;
		id_checkout = idCheckout;
		id_customer = idCustomer;
	}

	public String getId_checkout() {
		return id_checkout;
	}

	public String getId_customer() {
		return id_customer;
	}

	public String getId_trx() {
		return id_trx;
	}

	public String getSku() {
		return sku;
	} 

	public String getStatus() {
		return status;
	}

}
