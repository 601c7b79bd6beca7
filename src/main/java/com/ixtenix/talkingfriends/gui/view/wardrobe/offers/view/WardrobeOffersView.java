/*
 * Builds the offer wall's layout in code in the constructor: header, earn and currency lines, a
 * loading block, a "no offers" line, a scrolling list of offer rows that takes the remaining
 * height, and a close button, in that vertical order. The owner calls init to hand over the state
 * manager, then switches between showOffersLoading and updateView as offers load. The close button
 * and each row fire their action at the manager's current state. The header, the loading block and
 * "no offers" start hidden until these calls show them.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

/**
 * The offer wall: a header, the "earn" and currency lines, the offers (title, required action and
 * coins each; a tap starts the offer) or a loading indicator or "no offers", and a close button.
 * Its views are made in code.
 */
public class WardrobeOffersView extends LinearLayout {

	/**
	 * ARGB colours, each with alpha 0xff, so all are fully opaque.
	 */
	private static final int TEXT_COLOR = 0xffffffff;
	private static final int SECONDARY_TEXT_COLOR = 0xffb0bec5;
	private static final int POINTS_COLOR = 0xffffd54f;
	private static final int ROW_COLOR = 0xff1c313a;

	private final TextView headerText;
	private final TextView earnText;
	private final TextView currencyText;
	private final LinearLayout loadingLayout;
	private final TextView noOffersText;
	private final LinearLayout offersList;

	/**
	 * Null until init; actions fired before then are dropped by fire.
	 */
	private UiStateManager stateManager;

	public WardrobeOffersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Sizes pass through dp, so padding scales with the screen density.
		setPadding(dp(12), dp(12), dp(12), dp(12));

		headerText = addText(this, getResources().getString(R.string.offers_header), 22, TEXT_COLOR);
		headerText.setTypeface(Typeface.DEFAULT_BOLD);
		headerText.setGravity(Gravity.CENTER_HORIZONTAL);
		headerText.setVisibility(GONE);
		earnText = addText(this, getResources().getString(R.string.offers_earn), 16, TEXT_COLOR);
		earnText.setGravity(Gravity.CENTER_HORIZONTAL);
		currencyText = addText(this, getResources().getString(R.string.offers_currency), 14, SECONDARY_TEXT_COLOR);
		currencyText.setGravity(Gravity.CENTER_HORIZONTAL);

		loadingLayout = new LinearLayout(context);
		loadingLayout.setOrientation(VERTICAL);
		loadingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		loadingLayout.addView(new ProgressBar(context));
		addText(loadingLayout, getResources().getString(R.string.offers_loading), 14, SECONDARY_TEXT_COLOR);
		loadingLayout.setVisibility(GONE);
		addView(loadingLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		noOffersText = addText(this, getResources().getString(R.string.offers_none), 16, SECONDARY_TEXT_COLOR);
		noOffersText.setGravity(Gravity.CENTER_HORIZONTAL);
		noOffersText.setVisibility(GONE);

		ScrollView scrollView = new ScrollView(context);
		offersList = new LinearLayout(context);
		offersList.setOrientation(VERTICAL);
		scrollView.addView(offersList, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 gives the scroll view all the height left after the other
		// children, so a long list scrolls and the close button stays below it.
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		Button closeButton = new Button(context);
		closeButton.setText(R.string.close);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fire(WardrobeAction.CLOSE, null);
			}
		});
		addView(closeButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The manager the view's actions (close, offer taps) are fired at. */
	public void init(UiStateManager stateManager) {
		this.stateManager = stateManager;
	}

	public void setShouldHideEarnTextView(boolean shouldHideEarnTextView) {
		earnText.setVisibility(shouldHideEarnTextView ? GONE : VISIBLE);
	}

	public void hideCurrencyLayout() {
		currencyText.setVisibility(GONE);
	}

	public void showHeaderText() {
		headerText.setVisibility(VISIBLE);
	}

	/** Shows the loading indicator instead of the offers. */
	public void showOffersLoading() {
		// Old rows are removed so stale offers do not show beside the loading indicator.
		offersList.removeAllViews();
		noOffersText.setVisibility(GONE);
		loadingLayout.setVisibility(VISIBLE);
	}

	/** Shows the offers, one row each, or "no offers" when there are none. */
	public void updateView(List<OfferProvider.Offer> offers) {
		loadingLayout.setVisibility(GONE);
		offersList.removeAllViews();
		// Null and an empty list both show "no offers"; null returns before the loop, and an empty
		// list simply adds no rows.
		noOffersText.setVisibility(offers == null || offers.isEmpty() ? VISIBLE : GONE);
		if (offers == null) {
			return;
		}
		for (final OfferProvider.Offer offer : offers) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(VERTICAL);
			row.setBackgroundColor(ROW_COLOR);
			row.setPadding(dp(10), dp(8), dp(10), dp(8));
			// A null title becomes empty so the row still shows.
			TextView title = addText(row, offer.title != null ? offer.title : "", 16, TEXT_COLOR);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			// The required-action line is added only when it has text.
			if (offer.requiredAction != null && offer.requiredAction.length() > 0) {
				addText(row, offer.requiredAction, 14, SECONDARY_TEXT_COLOR);
			}
			// The coins shown come from Offers.getShownPoints, not straight from offer.points.
			addText(row, getResources().getString(R.string.offers_points, Offers.getShownPoints(offer)), 14,
					POINTS_COLOR);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's offer is the action's data, which OffersState starts on
					// OFFER_CLICK.
					fire(WardrobeAction.OFFER_CLICK, offer);
				}
			});
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = dp(6);
			offersList.addView(row, params);
		}
	}

	private void fire(WardrobeAction action, Object data) {
		// Nothing is fired without a manager or a current state.
		if (stateManager != null && stateManager.getCurrentState() != null) {
			stateManager.fireAction(stateManager.getCurrentState(), action, data);
		}
	}

	private TextView addText(LinearLayout parent, String text, int sizeSp, int color) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextSize(sizeSp);
		view.setTextColor(color);
		view.setPadding(0, dp(2), 0, dp(2));
		// Each text is appended at the parent's end, so the order of calls sets the order on
		// screen; the params are LinearLayout's, filling the parent's width.
		parent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	private int dp(int value) {
		// Rounds to whole pixels: at density 2.0, dp(12) gives 24 px; at 0.75, dp(10) gives 7.5,
		// rounded to 8.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
