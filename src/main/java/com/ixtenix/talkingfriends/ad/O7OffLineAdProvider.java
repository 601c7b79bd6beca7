package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixtenix.ads.R;

import java.util.concurrent.CountDownLatch;

/**
 * The offline house banner: the game's own banner, bundled with it, so it needs no network and is
 * always ready. A tap on it is a house ad click, which the game handles.
 */
public class O7OffLineAdProvider extends AdProviderBase {

	private View adView;

	public O7OffLineAdProvider(AdManager adManager, int width) {
		super(adManager, width);
		this.name = AdManager.AD_PROVIDER_O7OFFLINE;
	}

	@Override
	public void setup() {
		if (adView != null) {
			super.setup();
			return;
		}
		final CountDownLatch created = new CountDownLatch(1);
		adManager.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button banner = new Button(adManager.getActivity());
				banner.setBackgroundResource(R.drawable.offline_banner);
				banner.setText(R.string.offline_banner);
				banner.setTextColor(0xffffffff);
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adManager.houseAdClicked();
					}
				});
				RelativeLayout top = createTopLevel(banner);
				top.addView(banner);
				setupLayout(top);
				adView = top;
				created.countDown();
			}
		});
		try {
			created.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected View getAdView() {
		return adView;
	}

	/** Always ready: the banner is part of the game. */
	@Override
	public boolean requestFreshAd() {
		return true;
	}

	@Override
	public boolean isOffLine() {
		return true;
	}
}
