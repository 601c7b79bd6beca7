/*
 * Shows the offers list inside a container view, taken from the dialog when there is one and from
 * the activity otherwise. showInternal inflates the layout, wires a WardrobeOffersView to a fresh
 * UiStateManager and OffersState, and fires FORWARD to enter the offers state. OfferListener
 * callbacks are posted to the UI thread and reach the view only while it is attached. hideInternal
 * clears the container and drops the view. Back presses and close both hand closing to the
 * callback.
 */
package com.ixtenix.talkingfriends.gui.view.nonwardrobe;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeOffersView;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

public class OffersViewHelper extends AbstractSoftViewHelper
                              implements OfferProvider.OfferListener {

    private static final String TAG = OffersViewHelper.class.getName();
    private final NonWardrobeOffersCallback callback;
    private UiStateManager stateManager;
    private UiState state;
    private WardrobeOffersView offersView;
    private final int containerId;
    /**
     * Both flags are applied on each showInternal; only the earn-text flag also updates a view
     * that is already showing.
     */
    private boolean hideEarnTextView = true;
    private boolean hideYouHaveCurrency = true;

    public OffersViewHelper(NonWardrobeOffersCallback callback, int containerId) {
        this.callback = callback;
        this.containerId = containerId;
    }

    @Override
    protected void showInternal() {
        ViewGroup container;
        // hideInternal repeats this lookup, so both must resolve the same container.
        if (getDialog() == null) {
            container = (ViewGroup) callback.getActivity().findViewById(containerId);
        } else {
            container = (ViewGroup)getDialog().findViewById(containerId);
        }
        if (getDialog() == null) {
            callback.getActivity().getLayoutInflater().inflate(
                    R.layout.non_wardrobe_offers, container);
        } else {
            getDialog().getLayoutInflater().inflate(
                    R.layout.non_wardrobe_offers, container);
        }

        offersView = (WardrobeOffersView)container.findViewById(R.id.offersViewInclude);
        // Each show builds a new state and manager, so nothing carries over from an earlier
        // display.
        state = new OffersState(this);
        stateManager = new UiStateManager();
        offersView.setShouldHideEarnTextView(hideEarnTextView);
        offersView.init(stateManager);
        if (hideYouHaveCurrency) {
            offersView.hideCurrencyLayout();
        }
        offersView.showHeaderText();
        stateManager.fireAction(state,
                WardrobeAction.FORWARD);
        container.setVisibility(View.VISIBLE);

        Thread thread = new Thread("OfferCheck") {
            @Override
            public void run() {
            }
        };
        thread.start();
    }

    @Override
    protected void hideInternal() {
        ViewGroup container;
        if (getDialog() == null) {
            container = (ViewGroup) callback.getActivity().findViewById(containerId);
        } else {
            container = (ViewGroup)getDialog().findViewById(containerId);
        }
        // Removing the inflated children keeps the next showInternal from adding a second copy of
        // the layout.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        container.setVisibility(View.GONE);
        // Once the view is null, late offer callbacks become no-ops.
        offersView = null;
    }

    @Override
    protected boolean canShowInternal() {
        return true;
    }

    @Override
    protected void cancelInternal() {
    }

    public void close() {
        // Closing goes through the same callback path as a back press.
        onBackPressedInternal();
    }

    @Override
    protected boolean onBackPressedInternal() {
        callback.checkAndCloseOffersView();
        // Returning true marks the back press as handled here.
        return true;
    }

    public interface NonWardrobeOffersCallback {
        void checkAndCloseOffersView();
        Activity getActivity();
    }

    @Override
    public void startOffersLoading() {
        // The check is made inside the runnable because hideInternal may have run between posting
        // and execution.
        callback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offersView != null) {
                    offersView.showOffersLoading();
                }
            }
        });
    }

    @Override
    public void offersLoaded(final List<OfferProvider.Offer> offers) {
        callback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offersView != null) {
                    offersView.updateView(offers);
                }
            }
        });
    }

    public void setHideEarnTextView(boolean hideEarnTextView) {
        this.hideEarnTextView = hideEarnTextView;
        if (offersView != null) {
            offersView.setShouldHideEarnTextView(hideEarnTextView);
        }
    }

    public void setHideYouHaveCurrency(boolean hideYouHaveCurrency) {
        // The value is only stored and takes effect on the next showInternal.
        this.hideYouHaveCurrency = hideYouHaveCurrency;
    }

    public void startUI() {
        // Offers.startUI runs on its own thread, so the caller is not blocked.
        new Thread() {
            @Override
            public void run() {
                Offers.startUI();
            }
        }.start();
    }
}
