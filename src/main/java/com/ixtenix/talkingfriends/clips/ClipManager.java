/*
 * Chooses which rewarded-clip providers to use and drives them from one background HandlerThread.
 * setup turns the grid JSON and a stored preference into a list of loaded providers. loadClip
 * tries those providers in order until one reports an ad, and remembers it as currentProvider.
 * playClip blocks a non-UI thread until that provider's showAd has run on the handler thread. All
 * provider work is posted to the same looper, so setup, loads, shows, resume and pause, and point
 * checks run one at a time in posting order. Loading dialogs and debug toasts are sent to the UI
 * thread of the callback's activity.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClipManager {


    /**
     * Static registry shared by every ClipManager instance; each name maps to one provider object,
     * so that provider's setup counters and flags are shared too.
     */
    private static Map<String, ClipProvider> providers = new HashMap<String, ClipProvider>();

    static {
        providers.put("VungleClips", new VungleClips());
        providers.put("ApplifierClips", new ApplifierClips());
        providers.put("W3iClips", new W3iClips());
        providers.put("ApplovinClips", new ApplovinClips());
        providers.put("LeadboltClips", new LeadboltClips());

    }
    
    /**
     * The two special choices come first, followed by the registered names in HashMap order, for
     * example Grid defined, All available, then the five names; each addFirst pushes to the front,
     * which is why they appear in reverse in the code.
     */
    public static String[] getProviderNames() {
        LinkedList<String> list = new LinkedList<String>(
                providers.keySet());
        list.addFirst("All available");
        list.addFirst("Grid defined");
        return list.toArray(new String[] {});
    }

    private List<ClipProvider> loadedProviders = new LinkedList<ClipProvider>();
    /**
     * In this class it stays false, so setup always passes false to each provider.
     */
    private boolean checkPointsOnLoad = false;

    private static final HandlerThread handlerThread = new HandlerThread(
            "ClipManagerHandlerThread");

    static {
        handlerThread.start();
    }
    
    /**
     * Bound to the started thread's looper, so every posted runnable runs in order on that single
     * thread.
     */
    private static Handler handler = new Handler(handlerThread.getLooper());

    
    /**
     * Set by loadClip to the first provider that reports an ad; playClip and checkPoints read it
     * on the handler thread.
     */
    public ClipProvider currentProvider;
    
    private static class JSONResponse implements NonObfuscatable {
        
        public JSONResponse() {
        }

        public List<String> adRewardsProviders;
    }
    
    private JSONResponse jsonResponse;
    
    public void setup() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    loadedProviders = new LinkedList<ClipProvider>();
                    // Any exception while reading or applying the JSON is swallowed by the catch
                    // below, leaving loadedProviders empty or holding only the providers added
                    // before the failure.
                    jsonResponse = Util.readJsonObject(
                            AdManager.getAdManagerCallback().getActivity(), "jsonResponse", JSONResponse.class);

                    String selectedClipProvider = AdManager.getAdManagerCallback()
                            .getPreferences()
                            .getString("clipProvidersManualList", "Grid defined");

                    new StringBuilder("Selected clip provider:").append(selectedClipProvider);

                    // "Grid defined" keeps the list from the JSON. "All available" uses every
                    // registered provider. Any other value is treated as a single provider name.
                    // The comparison ignores case, but the lookup below does not.
                    if (!"Grid defined"
                            .equalsIgnoreCase(selectedClipProvider)) {
                        if ("All available"
                                .equalsIgnoreCase(selectedClipProvider)) {
                            // take all
                            jsonResponse.adRewardsProviders = new ArrayList<String>(
                                    providers.keySet());
                        } else {
                            // A single name not in the registry gives a one-item list whose lookup
                            // finds nothing, so no provider is loaded.
                            jsonResponse.adRewardsProviders = new ArrayList<String>();
                            jsonResponse.adRewardsProviders
                                    .add(selectedClipProvider);
                        }
                    }

                    if (jsonResponse.adRewardsProviders != null) {
                        new StringBuilder("Clip providers to be used:").append(jsonResponse.adRewardsProviders);

                        for (String name : jsonResponse.adRewardsProviders) {

                            // Names missing from the registry return null and are skipped without
                            // error.
                            ClipProvider provider = providers.get(name);

                            if (provider != null) {
                                // The provider's own guards make repeat setup calls cheap, and the
                                // manager is attached only after setup.
                                provider.setup();
                                provider.setClipManager(ClipManager.this);
                                provider.setCheckPointsOnLoadClip(checkPointsOnLoad);
                                // List order follows the JSON or preference order, which is the
                                // order loadClip tries providers in.
                                loadedProviders.add(provider);
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }
    
    public void onResume() {
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                for (ClipProvider provider : loadedProviders) {
                    provider.onResume();
                }
            }
        });
    }
    
    public void onPause() {
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                for (ClipProvider provider : loadedProviders) {
                    provider.onPause();
                }
            }
        });
    }
    
    long stopLoadingTime;
    
    public void loadClip() {
        // Offline, or with offers off, nothing is posted and clipLoaded is never called.
        if (!Util.isNetworkAvailable(AdManager.getAdManagerCallback().getActivity())
                || !AdManager.getAdManagerCallback().useOffers()) {
            return;
        }

        handler.post(new Runnable() {
            
            // Captured when loadClip is called, not when the runnable runs, so a stopLoadingClip
            // made while this task waits in the queue still cancels it.
            long submitTime = System.currentTimeMillis();
            
            @Override
            public void run() {
                // if an ad is loaded, dont' load it again
                if (currentProvider != null && currentProvider.isAdReady()) {
                    showDebugToast("Loaded clip: " + currentProvider.getName());
                    AdManager.getAdManagerCallback().clipLoaded();
                    return;
                }
                for (ClipProvider provider : loadedProviders) {
                    // Every provider gets the same submit time, so one stopLoadingClip call
                    // cancels the whole chain of attempts.
                    provider.setSubmitTime(submitTime);
                }
                currentProvider = null;
                // Each loadIfEnabled blocks this thread for up to about 3 s, so three failing
                // providers hold up the next queued task for about 9 s.
                for (ClipProvider provider : loadedProviders) {
                    showDebugToast("Try clip: " + provider.getName());
                    if (provider.loadIfEnabled()) {
                        showDebugToast("Loaded clip: " + provider.getName());
                        currentProvider = provider;
                        AdManager.getAdManagerCallback().clipLoaded();
                        return;
                    } else {
                        showDebugToast("Failed clip: " + provider.getName());
                        new StringBuilder("Failed clip: ").append(provider.getName());
                    }
                }
            }
        });
    }
    
    public void stopLoadingClip() {
        // Only stamps the time; each loading provider compares it with its submit time on its next
        // poll.
        stopLoadingTime = System.currentTimeMillis();
    }

    /**
     * Mutable holder, so the posted runnable can hand back a result, and also the monitor both
     * threads lock.
     */
    final class PollResult {
        boolean result;
    }

    public final boolean playClip() {
        // The caller blocks until the handler thread runs showAd, so this must not be called on
        // the UI thread.
        Util.ensureNotUiThread();

        if (!Util.isNetworkAvailable(AdManager.getAdManagerCallback().getActivity())
                || !AdManager.getAdManagerCallback().useOffers()) {
            return false;
        }

        final PollResult pollResult = new PollResult();
        // The lock is held while posting and released only inside wait, so the runnable cannot
        // notify before the caller is waiting; otherwise the notify could be lost and wait would
        // never return.
        synchronized (pollResult) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (pollResult) {
                        if (currentProvider != null) {
                            // With no current provider, result stays false.
                            pollResult.result = currentProvider.showAd();
                        }
                        pollResult.notify();
                    }
                }
            });
            try {
                // An interrupt ends the wait early, and the method returns result as it stands at
                // that moment.
                pollResult.wait();
            } catch (InterruptedException e) {
                // do-nothing
            }
        }
        return pollResult.result;
    }

    
    private Dialog dialog;
    Toast toast;

    // shows a centered toast, only in debug mode
    private void showDebugToast(final String text) {
        final AdManager.AdManagerCallback adManagerCallback = AdManager.getAdManagerCallback();
        if (adManagerCallback.isInDebugMode()) {
            adManagerCallback.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // One toast is created on first use and reused, so quick messages replace one
                    // another instead of queueing.
                    if (toast == null) {
                        toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "",
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.setText(text);
                    toast.show();
                }
            });
        }
    }
    
    /**
     * Builds a titleless, non-cancelable dialog holding a large spinner on the UI thread; dialog
     * is overwritten on each call, so hideLoadingDialog can only close the latest one.
     */
    final void showLoadingDialog() {
        final Activity activity = AdManager.getAdManagerCallback().getActivity();
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    Dialog d = new Dialog(activity);
                    dialog = d;
                    
                    // ColorDrawable(0) is fully transparent, so only the spinner shows.
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    ProgressBar pb = new ProgressBar(activity, null,
                            android.R.attr.progressBarStyleLarge);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(pb);

                    // Back and outside taps do not close it; only hideLoadingDialog does.
                    d.setCancelable(false);
                    d.show();
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Called from provider callbacks; it dismisses on the calling thread and clears the reference,
     * so a second call does nothing.
     */
    final void hideLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Posting runs the check after any queued load, against whichever provider is current at that
     * time.
     */
    public void checkPoints() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (currentProvider != null) {
                    currentProvider.checkPoints();
                }
            }
        });
    }

}
