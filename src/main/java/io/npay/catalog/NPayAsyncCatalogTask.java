/*
 * Restores a customer's purchases off the UI thread, then gives the listener the stored purchased
 * items. doInBackground takes six strings in fixed order (sdk key, imsi, customer id, country
 * code, carrier, response type), and the storage writes the restored items to the local database.
 */
package io.npay.catalog;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NPayAsyncCatalogTask extends AsyncTask<String, Long, Boolean> {

    private Context context;

    /* The callback interface */
    private OnCatalogReceivedListener listener;

    private int responseType;

    private NPayCatalogStorage catalogStorage;

    public NPayAsyncCatalogTask(OnCatalogReceivedListener onCatalogReceivedListener, Context context){
        listener = onCatalogReceivedListener;
        this.context = context;
        catalogStorage = new NPayCatalogStorage(this.context);
    }

    /* (non-Javadoc)
     * Android method called to execute the task
     */
    @Override
    protected Boolean doInBackground(String... params) {
        String sdkKey = params[0];
        String imsi = params[1];
        String idCustomer = params[2];
        String countryCode = params[3], carrier = params[4];
        // Parsed in the background and read later in onPostExecute; a non-numeric sixth parameter
        // throws before any network call.
        responseType = Integer.parseInt(params[5]);
        return catalogStorage.recoverPurchasedItems(idCustomer, sdkKey, imsi, countryCode, carrier);
    }

    /* (non-Javadoc)
     * Android method called after the background has finished
     */
    @Override
    protected void onPostExecute(Boolean result) {
        List<NPayCatalogItem> resultArray = new ArrayList<NPayCatalogItem>();
        // Both branches read the same rows (purchased = 1 and i_type = 1), so a failed restore
        // still delivers items stored earlier.
        if(result){
            Log.d("NPAY_CATALOG", "Data recently updated");
            resultArray = catalogStorage.getItemsFromDB(true);
        } else {
            Log.d("NPAY_CATALOG", "Data not updated");
            resultArray = catalogStorage.getItemsFromDB(true);
        }

        listener.OnCatalogReceived(responseType, resultArray);

    }

}
