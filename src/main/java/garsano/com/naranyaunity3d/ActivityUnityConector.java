/*
 * Bridges the NPay billing library to a Unity scene: requests from Unity-side callers are posted
 * to the activity's UI thread, and NPay callbacks become JSON or status strings sent to the Unity
 * object named Naranya. The constructor only schedules creation of the NPay instance and its two
 * listeners, and each public request method does nothing until that has run and set npay. Catalog
 * callbacks send one message per item followed by a success or failed summary, while purchase
 * callbacks send a single JSON result.
 */
package garsano.com.naranyaunity3d;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import io.npay.activity.NPay;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.purchase_payment.NPayResponseData;
import io.npay.purchase_payment.OnPurchaseDataListener;
import io.npay.resources.NPayConstants;

import java.util.List;

import org.json.JSONObject;

public class ActivityUnityConector {
    /**
     * Type tags passed to addItem; they choose which Unity method receives the item.
     */
    private final String ITEMNARANYA = "itemNaranya";
    private final String ITEMPURCHASEDNOCONSUMABLE = "ItemPurchaseNoConsumable";
    private NPay npay;
    private Activity activity;
    /**
     * Hands the SKU from purchaseItem(String) to the purchaseItem runnable, which reads the field
     * only when it runs on the UI thread.
     */
    private String skuPurchaseCurrent;

    private void Log(String text){
        android.util.Log.d("TTT", "TTT " + text);
    }

    /**
     * Builds one JSON object with keys id, name, sku, price, description, isPurchased and
     * isConsumable, then sends it to Naranya under a method chosen by typeItem; a tag matching
     * neither constant sends nothing.
     */
    private void addItem(String typeItem,String idItem, String name, String sku, String formattedLocalPrice, String description, boolean isPurchased, boolean isConsumable) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("id", idItem);
            msg.put("name", name);
            msg.put("sku", sku);
            msg.put("price", formattedLocalPrice);
            msg.put("description", description);
            msg.put("isPurchased", isPurchased);
            msg.put("isConsumable", isConsumable);
            if(ITEMNARANYA == typeItem)UnityPlayer.UnitySendMessage("Naranya","addItemNaranya", msg.toString());
            else if(ITEMPURCHASEDNOCONSUMABLE == typeItem)UnityPlayer.UnitySendMessage("Naranya","addItemPurchaseNoConsumable", msg.toString());
        }catch(Exception ex){
            // A JSON error is only printed, so that item is skipped without Unity being told.
            ex.printStackTrace();
        }
    }

    private void resultGetCatalog(String result){
        UnityPlayer.UnitySendMessage("Naranya","resultGetCatalog",  result);
    }

    /**
     * The checkout id goes under "id" and the transaction id under "id_transaction", all in one
     * JSON message.
     */
    private void resultPurchaseItem(String id, String id_transaction, String sku, String id_customer, String status){
        try {
            JSONObject msg = new JSONObject();
            msg.put("id", id);
            msg.put("id_transaction", id_transaction);
            msg.put("sku", sku);
            msg.put("id_customer", id_customer);
            msg.put("status", status);
            UnityPlayer.UnitySendMessage("Naranya","resultPurchaseItem", msg.toString());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void resultPurchasedNonConsumableItems(String result){
        UnityPlayer.UnitySendMessage("Naranya","resultPurchasedNonConsumableItems",  result);
    }

    public ActivityUnityConector(Activity _activity){
        activity = _activity;
        // NPay is created later on the UI thread, not here, so npay stays null until that runnable
        // has run.
        activity.runOnUiThread(initNPay);
    }

    private Runnable initNPay = new Runnable() {
        @Override
        public void run() {
            npay = new NPay(activity);

            OnCatalogReceivedListener catalogListener = new OnCatalogReceivedListener() {
                @Override
                public void OnCatalogReceived(int type, List<NPayCatalogItem> catalog) {
                    // type 1: full catalog, type 2: previously purchased non-consumable items
                    if(type == NPayConstants.CATALOG_ITEMS){
                        // Each item is sent before the summary, so Unity has the whole list when
                        // the status arrives; three items give three addItemNaranya messages then
                        // "success", while an empty list gives only "failed".
                        for( NPayCatalogItem item : catalog){
                            addItem(ITEMNARANYA,item.getId_item(), item.getName(), item.getSku(), item.getformattedLocalPrice(), item.getDescription(), item.isPurchased(), item.isConsumable());
                        }
                        if(catalog.size() > 0)resultGetCatalog("success");
                        else resultGetCatalog("failed");

                    }else if(type == NPayConstants.PURCHASED_ITEMS){
                        // Same order as the full catalog, but items go to
                        // addItemPurchaseNoConsumable; an empty list reports "failed".
                        for( NPayCatalogItem item : catalog){
                            addItem(ITEMPURCHASEDNOCONSUMABLE,item.getId_item(), item.getName(), item.getSku(), item.getformattedLocalPrice(), item.getDescription(), item.isPurchased(), item.isConsumable());
                        }
                        if(catalog.size() > 0)resultPurchasedNonConsumableItems("success");
                        else resultPurchasedNonConsumableItems("failed");

                    }
                }
            };
            npay.setOnCatalogReceivedListener(catalogListener);

            OnPurchaseDataListener purchaseListener = new OnPurchaseDataListener() {
                @Override
                public void onPurchaseDataReceive(NPayResponseData responseData) {
                    // Maps the response's checkout id, transaction id, SKU, customer id and status
                    // onto the five JSON keys in that order.
                    resultPurchaseItem(responseData.getId_checkout(), responseData.getId_trx(), responseData.getSku(), responseData.getId_customer(), responseData.getStatus());
                }
            };
            npay.setOnOnPurchaseDataListener(purchaseListener);
        }
    };

    public void getCatalog(){
        // A call made before initNPay has set npay is dropped silently, with no reply sent to
        // Unity.
        if(npay != null){
            activity.runOnUiThread(getCatalog);
        }
    }

    private Runnable getCatalog = new Runnable() {
        @Override
        public void run() {
            npay.getNpayCatalog().getCatalog();
        }
    };

    public void purchaseItem(String sku){
        if(npay != null){
            // Stored in a field because the shared runnable takes no arguments; it must be set
            // before the runnable is posted.
            skuPurchaseCurrent = sku;
            activity.runOnUiThread(purchaseItem);
        }
    }

    private Runnable purchaseItem = new Runnable() {
        @Override
        public void run() {
            npay.requestPurchase(skuPurchaseCurrent);
        }
    };

    public void getPurchasedNonConsumableItems(){
        if(npay != null){
            // Like getCatalog, this does nothing while npay is still null.
            activity.runOnUiThread(getPurchasedNonConsumableItems);
        }
    }

    private Runnable getPurchasedNonConsumableItems = new Runnable() {
        @Override
        public void run() {
            npay.getNpayCatalog().getPurchasedNonConsumableItems();
        }
    };
}
