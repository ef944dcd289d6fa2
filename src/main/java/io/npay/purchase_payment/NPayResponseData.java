package io.npay.purchase_payment;

/**
 * Holds the result of a code-200 checkout. Its fields are private with no setters; the constructor
 * order is txid, sku, status, checkout id, customer id.
 */
public class NPayResponseData {

	private String 	id_trx,
	sku,
	status,
	id_checkout,
	id_customer;

	public NPayResponseData(String txid, String sc, String st, String ic, String cs) {
		id_trx = txid;
		sku = sc;
		status = st;
		id_checkout = ic;
		id_customer = cs;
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
