/*
 * Callback for catalog items, with the response type that started the request.
 */
package io.npay.catalog;

import java.util.List;

public interface OnCatalogReceivedListener
{
	public void OnCatalogReceived(int type,List<NPayCatalogItem> cat_items);
	
	
}
