/*
 * Wraps a RateThisAppView in an O7Dialog. Its show does nothing unless the app URL and store URL
 * are set, the network is available, and the stored display count and timestamp allow another
 * display. The view is initialised with this dialog and the URL on the first display that passes.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

public class RateThisAppDialog extends O7Dialog {

    private String appUrl;
    private final RateThisAppView rateView;

    public RateThisAppDialog(Context context, String appUrl) {
        super((RateThisAppView)View.inflate(context, R.layout.rate_this_app, null));
        this.appUrl = appUrl;
        rateView = (RateThisAppView)dialogView.getDialogView();
    }

    @Override
    public void show() {
        boolean showDialog = false;
        // The limits are fewer than 3 earlier displays and at least 16 hours (57,600,000 ms) since
        // the last one. If it was shown 10 hours ago, that is 36,000,000 ms, so the dialog stays
        // hidden. With no stored timestamp, lastShown is 0 and the time check passes. Debug mode
        // lifts both limits.
        if (appUrl != null && Util.isNetworkAvailable(getContext()) && rateView.getStoreUrl() != null ) {
            SharedPreferences prefs = Util.getPreferences(getContext());
            int count = prefs.getInt("rateDialogDisplayedCount", 0);
            long lastShown = prefs.getLong("rateDialogLastDisplayedTimestamp", 0);
            long timeSinceShown = System.currentTimeMillis() - lastShown;                
            int MAX_SHOW_COUNT = 3;
            long showTimeout = 16 * 60 * 60 * 1000; 
            if(RateThisAppView.debugMode){
                MAX_SHOW_COUNT = 9999;
                showTimeout = 0;
            }
                        
            if (count < MAX_SHOW_COUNT && timeSinceShown >= showTimeout){               
                showDialog = true;
            }
            

        }
        if (showDialog) {
            if(!rateView.isInitialised()){
                rateView.init(this, appUrl);
            }
            
            super.show();
        }
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
