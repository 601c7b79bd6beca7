/*
 * Shared base for banner ad providers. It keeps a weight and a show quota that rank providers in
 * rotation, slides each provider's ad view in and out of the manager's ad container, and reports
 * load timings and outcomes to the manager. setupLayout parks the view one container height off
 * screen. onShow and onHide post scrollToPosition and scrollToIdle to the manager's banner
 * handler; these step the margins on that thread and push each step to the UI thread with
 * requestLayout. markStartLoading has to come before markLoadedOK or markLoadFailed, which measure
 * time from its timestamp and depend on its clearing of failReason.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public abstract class AdProviderBase implements AdProvider {
	/**
	 * Position set by setIndex; stats keys and events report it minus one.
	 */
	protected int index;
	/**
	 * Rotation weight. Zero puts the provider last in compareTo, and the show quota counts as
	 * spent once it reaches this value.
	 */
	private float weight;
	protected AdManager adManager;
	/**
	 * Added to showQuota by each spendShowQuota call. With weight 1.0 and delta 0.25, the quota is
	 * spent after four calls.
	 */
	private float weightDelta;
	private float showQuota;
	/**
	 * When true, onHide slides this provider away even when it is handed itself.
	 */
	protected boolean alwaysHide;
	/**
	 * Used for measuring when ad was loaded
	 */
	protected long lastLoadTime;
	
	/**
	 * Guards the carrier cache, which is static and so shared by every provider instance.
	 */
	private static Object carrierMonitor = new Object();
	private static String carrier;
	
	/**
	 * Set by subclasses when a load fails and cleared by markStartLoading. markLoadFailed maps
	 * NO_FILL, TIMEOUT and any other value to the STATUS codes.
	 */
	protected String failReason;

    private final static long durationMillis = 250;
    /**
     * Pause between slide steps, so a ten-step slide sleeps about nine times, roughly 225 ms.
     */
    private final static long sleepMillis = 25;
    /**
     * Each slide step is the distance divided by this with integer division, so a 55 px container
     * moves 5 px per step and lands after eleven steps.
     */
    private final static int nSteps = 10;
    protected String name;
    private long loadStartMillis;
    protected int width;
    /**
     * Outcome codes passed to AdManager.updateStats by markLoadedOK and markLoadFailed.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_NOFILL = 1;
    static final int STATUS_TIMEOUT = 2;
    static final int STATUS_ERROR = 3;

    /**
     * failReason values; the same strings are logged as the p1 event field.
     */
    protected final static String NO_FILL = "fail-nofill";
    protected final static String TIMEOUT = "fail-timeout";
    protected final static String OTHER = "fail-other";

    public AdProviderBase(AdManager adManager) {
        this(adManager, 320);
    }

    public AdProviderBase(AdManager adManager, int width) {
        this.adManager = adManager;
        this.width = width;
    }

	@Override
	public void setWeightDelta(float delta) {
		weightDelta = delta;
	}

	@Override
    public void setWeight(float weight) {
		this.weight = weight;
	}
	
	@Override
	public float getWeight() {
		return weight;
	}
	
	@Override
	public void spendShowQuota() {
		showQuota += weightDelta;
	}
	
	@Override
	public boolean isShowQuotaSpent() {
		return showQuota >= weight;
	}
	
	@Override
	public void resetShowQuota() {
		showQuota = 0;
	}

	@Override
	public String toString() {
		return "adProvider = " + this.getName();
	}
	
	/**
	 * <p>Designed to sort providers with the highest active weight first</p>
	 */
	@Override
	public int compareTo(AdProvider another) {		
		// Casts without a check, so every provider compared must extend this class. Zero weight
		// sorts last, providers with quota left come before those whose quota is spent, and higher
		// weight comes first within each group. For example, weights 3 (spent), 2 (unspent) and 0
		// sort as 2, 3, 0.
		AdProviderBase adProvider = (AdProviderBase)another;
		if (weight == 0 && adProvider.weight == 0) {
			return 0;  
		} else if (weight == 0) {
			return 1;  // put to the bottom (final positions)
		} else if (adProvider.weight == 0) { 
			return -1;  // put to the top
		} else if (showQuota >= weight && adProvider.showQuota >= adProvider.weight) {
			if (adProvider.weight > weight)
				return 1;
			else if (adProvider.weight < weight)
				return -1;
			else 
				return 0;
		} else if (showQuota >= weight) { // active quota spent
			return 1;
		} else if (adProvider.showQuota >= adProvider.weight) {
			return -1;
		} else if (weight > adProvider.weight) {
			return -1;
		} else if (weight < adProvider.weight) {
			return 1;
		} else {
			return 0;
		}
	}

	protected int getDesiredWidth(AdManager manager) {
		return manager.getAdWidthPX();
	}

	@Override
	public void onResume() {
		
	}

	protected void switchedToIdle() {
		
	}
	
	protected void switchToActive() {
		
	}

	/**
	 * Blocks its thread while it slides the view away. Each step shifts bottomMargin by a tenth of
	 * the container height (negative when ads are at the bottom) and topMargin the opposite way
	 * until |bottomMargin| equals the height. It then calls switchedToIdle and hides the view on
	 * the UI thread.
	 */
	protected void scrollToIdle() {
		final View view = getAdView();
		if (view == null)
			return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		int distance = adManager.getAdContainer().getHeight();
		// Already parked one container height away, so there is nothing to slide. A zero height
		// skips the loop and goes straight to hiding.
		if (distance != 0 && Math.abs(params.bottomMargin) == distance) {
			return;
		}
		int margin = distance / nSteps;
		margin = (adManager.adsAtBottom ? -1 : 1) * margin;
		while (distance != 0) {
			params.bottomMargin += margin;
			params.topMargin -= margin;
			// Overshoot case: with height 57 and step 5, the twelfth step reaches 60, so margin
			// becomes 57 - 60 = -3 (then sign-adjusted) and pulls the margin back to exactly 57.
			if (Math.abs(params.bottomMargin) > distance) {
				margin = distance - Math.abs(params.bottomMargin);
				margin = (adManager.adsAtBottom ? -1 : 1) * margin;
				params.bottomMargin += margin;
				params.topMargin -= margin;
			}
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.requestLayout();
				}
			});
			if (Math.abs(params.bottomMargin) == distance) {
				break;
			}
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				// An interrupt only cuts the pause short; the slide keeps going.
				continue;
			}
		}
		switchedToIdle();
		adManager.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAd(view);
			}
		});
	}

	protected void hideAd(View view) {
		view.setVisibility(View.GONE);
	}
	
	protected void showAd() {
		// Tolerates a missing view: it returns when getAdView gives null and swallows a
		// NullPointerException from it.
		try {
			View v = getAdView();
			if (v == null) {
				return;
			}
			v.setVisibility(View.VISIBLE);
		} catch (NullPointerException e) {
			
		}
	}

	/**
	 * Reverse of scrollToIdle. It shows the view on the UI thread, then steps bottomMargin toward
	 * zero by a tenth of its starting value, for example -50, -45, -40 ... 0. getAdView must not
	 * be null here, because its params are read without a check.
	 */
	protected void scrollToPosition() {
		switchToActive();
		adManager.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAd();
			}
		});
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getAdView()
				.getLayoutParams();
		if (params.bottomMargin == 0) {
			return;
		}
		int margin = params.bottomMargin / nSteps;
		while (true) {
			params.bottomMargin -= margin;
			params.topMargin += margin;

			// A sign-adjusted bottomMargin below zero means the step crossed zero, so the
			// remainder is taken off to land on 0. Starting from -57 with steps of -5, the margin
			// reaches -2, then 3, and 3 is removed to end at 0.
			if ((adManager.adsAtBottom ? -1 : 1) * params.bottomMargin < 0) {
				margin = params.bottomMargin;
				params.bottomMargin -= margin;
				params.topMargin += margin;
			}
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View adView = getAdView();
					if (adView != null) {
						adView.requestLayout();
					}
				}
			});
			if (params.bottomMargin == 0) {
				break;
			}
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				continue;
			}
		}
	}

    /**
     * Only makes the existing ad view visible, on the UI thread.
     */
    @Override
    public void setup() {
        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        });
    }

	/**
	 * Default implementation does nothing
	 */
	@Override
	public void adFailed() {
		
	}
	
	/**
	 * Returns the view showing the ad, or null if it has not been created yet.
	 */
	protected abstract View getAdView();
	
	/**
	 * Adds the view to the container and parks it one container height beyond its aligned edge.
	 * This is the position scrollToIdle aims for and scrollToPosition starts from. Height 50 with
	 * ads at the bottom gives topMargin 50 and bottomMargin -50.
	 */
	protected void setupLayout(View adView) {
		int height = adManager.getAdContainer().getHeight();
		
		adManager.getAdContainer().addView(adView);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		if (adManager.adsAtBottom) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.topMargin = height;
			lp.bottomMargin = -height;
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.topMargin = -height;
			lp.bottomMargin = height;
		}
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

    protected void removeView(final View adView) {
        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adManager.getAdContainer().removeView(adView);
            }
        });
    }

	/**
	 * Posts the sleeping slide to the manager's banner handler, so it runs on that handler's
	 * thread rather than the caller's.
	 */
	@Override
	public void onShow() {
		AdManager.bannerHandler.post(new Runnable() {
			@Override
			public void run() {
				scrollToPosition();
			}
		});
	}
	
	@Override
	public void onHide(AdProvider adProvider) {
		// A provider handed itself stays put unless alwaysHide is set; any other argument slides
		// it away.
		if (adProvider == this && !alwaysHide) {
			return;
		}
		AdManager.bannerHandler.post(new Runnable() {
			@Override
			public void run() {
				scrollToIdle();
			}
		});
	}

    /**
     * Picks the size from the manager's width in layout units and scales it by display density:
     * 728 or more gives 728x90, 468 or more gives 468x60, otherwise 320x50. At density 2.0, a
     * width of 500 yields 936x120 px.
     */
    protected void adjustLayout(RelativeLayout.LayoutParams lp) {
        Display display = adManager.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Determine the ad size (width and height) to use, depending on the device's specs
        if (adManager.getAdWidthLP() >= 728) {
            // On large tablets use Leaderboard 728x90
            lp.width = Math.round(728 * metrics.density);  // consider density but, do we have to at all?
            lp.height = Math.round(90 * metrics.density);
        } else if (adManager.getAdWidthLP() >= 468) {
            // On mid-sized tablets use Banner 468x60
            lp.width = Math.round(468 * metrics.density);  // consider density but, do we have to at all?
            lp.height = Math.round(60 * metrics.density);
        } else {
            // On phones use Smart Banner 320x50
            lp.width = Math.round(320 * metrics.density);  // consider density but, do we have to at all?
            lp.height = Math.round(50 * metrics.density);
        }
    }

	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public int getHeight() {
		// Any width other than 320, including 468, counts as 90 tall.
		return width == 320 ? 50 : 90;
	}

	@Override
	public boolean useAdLabelMargin() {
		return true;
	}
	
	@Override
	public boolean invalidateOnPause() {
		return false;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public String getName(int index) {
		return getName();
	}
	
	/**
	 * Fetched once and cached for all providers. Any error or null name is cached as an empty
	 * string, which the event builders treat as no carrier and so they skip p5.
	 */
	private String getCarrier() {
		synchronized (carrierMonitor) {
			if (carrier == null) {
				try {
					TelephonyManager telephoneManager = (TelephonyManager) adManager.getActivity().getSystemService(
							Context.TELEPHONY_SERVICE);
					carrier = telephoneManager.getNetworkOperatorName();
				} catch (Throwable t) {
				}
				if (carrier == null)
					carrier = "";
			}
			return carrier;
		}
	}
	
	@Override
	public void markStartLoading() {
		// Clearing failReason here means markLoadFailed logs only failures reported during this
		// load.
		loadStartMillis = System.currentTimeMillis();
		failReason = null;
	}
	
	protected String getStatsName() {
		return "banner:" + getName();
	}
	
	protected void setLastLoadTime() {
		lastLoadTime = System.currentTimeMillis();
	}
	
	protected void resetLastLoadTime() {
		lastLoadTime = 0;
	}

    @Override
	public boolean isOffLine() {
		return false;
	}
	
	@Override
	public void markLoadedOK() {
		long loadedMillis = System.currentTimeMillis();
		
		setLastLoadTime();
		
		// Stats get the load time capped at AD_REFRESH_TIMEOUT, while the event's res field below
		// keeps the raw duration.
		long dt = loadedMillis - loadStartMillis;
		if (dt >= AdManager.AD_REFRESH_TIMEOUT)
			dt = AdManager.AD_REFRESH_TIMEOUT;
		// Key format is banner:<name>:<width>:<index - 1>, for example
		// banner:AdmarvelAdProvider:320:0 for index 1.
		adManager.updateStats(getStatsName() + ":" + getWidth() + ":" + (index - 1), STATUS_OK, dt);
		
		String carrier = getCarrier();
		// Event arguments are flat key/value pairs: res duration, p1 outcome, p2 grid name, p3
		// index - 1 and, when known, p5 carrier.
		List<String> list = new ArrayList<String>();
		list.add("res");
		list.add("" + (loadedMillis-loadStartMillis));
		list.add("p1");
		list.add("ok");
		list.add("p2");
		list.add(getGridName());
		list.add("p3");
		list.add("" + (index - 1));
		if (carrier.length() > 0) {
			list.add("p5");
			list.add(carrier);
		}
		adManager.logEvent("banner", "ads", list.toArray(new String[0]));
	}

	@Override
	public void markLoadFailed() {
		// Nothing is recorded unless a failure path set failReason after markStartLoading.
		if (failReason != null) {
			long currMillis = System.currentTimeMillis();
			long dt = currMillis - loadStartMillis;
			if (dt >= AdManager.AD_REFRESH_TIMEOUT)
				dt = AdManager.AD_REFRESH_TIMEOUT;
			// NO_FILL maps to STATUS_NOFILL, TIMEOUT to STATUS_TIMEOUT, and any other reason to
			// STATUS_ERROR.
			adManager.updateStats(
					getStatsName() + ":" + getWidth() + ":" + (index - 1), failReason
							.equals(NO_FILL) ? STATUS_NOFILL : failReason
							.equals(TIMEOUT) ? STATUS_TIMEOUT : STATUS_ERROR, dt);
			
			String carrier = getCarrier();
			List<String> list = new ArrayList<String>();
			list.add("res");
			list.add("" + (currMillis-loadStartMillis));
			list.add("p1");
			list.add(failReason);
			list.add("p2");
			list.add(getGridName());
			list.add("p3");
			list.add("" + (index - 1));
			if (carrier.length() > 0) {
				list.add("p5");
				list.add(carrier);
			}
			adManager.logEvent("banner", "ads", list.toArray(new String[0]));
		}
	}

	@Override
	public String getGridName() {
		return name;
	}
	
	protected String getUserID() {
		return Util.getUniqueUserID(adManager.getActivity());
	}
	
	protected void adClickedMaybe() {
		
	}
	
	/**
	 * Wraps a banner in a RelativeLayout sized 728x90 when width is 728 and 320x50 otherwise,
	 * scaled by density and truncated. The wrapper watches touches to spot taps without consuming
	 * them.
	 */
	protected RelativeLayout createTopLevel(View bannerAd) {
		Display display = adManager.getActivity().getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		RelativeLayout.LayoutParams lp;
		if (width == 728) {
			lp = new RelativeLayout.LayoutParams((int)(728 * metrics.density), (int)(90 * metrics.density));
		} else {
			lp = new RelativeLayout.LayoutParams((int)(320 * metrics.density), (int)(50 * metrics.density));
		}
		RelativeLayout rl = new RelativeLayout(adManager.getActivity()) {
			private final long CLICK_DURATION_MS = 1000;
			private int dex;
			private int dey;
			private int pid;

			// A tap is an up from the pointer that went down, within one second, that stayed
			// inside the view and within a fifth of its height of the down point; a 100 px tall
			// view allows 20 px of drift. Setting pid to -1 drops the gesture.
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
	                dex = (int) event.getX(0);
	                dey = (int) event.getY(0);
	                pid = event.getPointerId(0);
		        	break;
		        case MotionEvent.ACTION_CANCEL:
	                pid = -1;
		        	break;
		        case MotionEvent.ACTION_MOVE:
		        	if (pid < 0) {
		        		break;
					}
	                int i = event.findPointerIndex(pid);
	                if (i < 0) {
		        		break;
	                }
	                
	                int ex = (int) event.getX(i);
	                int ey = (int) event.getY(i);
	                if (ex < 0 || ey < 0 || ex >= getWidth() || ey >= getHeight()) {
		                pid = -1;
		        		break;
	                }
	                int slop = getHeight() / 5;
	                
	                if (ex > dex + slop || ex < dex - slop) {
		                pid = -1;
		        		break;
	                }
	                if (ey > dey + slop || ey < dey - slop) {
		                pid = -1;
		        		break;
	                }
	                
		        	break;
		        case MotionEvent.ACTION_UP:
		        	if (pid < 0) {
		        		break;
					}
	                if (event.getPointerId(0) != pid) {
		        		break;
	                }
	                if (event.getEventTime() - event.getDownTime() > CLICK_DURATION_MS) {
		        		break;
		        	}
                    adClickedMaybe();
		        	break;
                default: 
                	break;
		        }
				// Every event still goes on to the children, so the ad handles its own clicks.
				return super.dispatchTouchEvent(event);
			}
		};
		rl.setLayoutParams(lp);
		// Copies size and margins, but not the layout rules, into a fresh params object for the
		// banner.
		RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)lp);
		bannerAd.setLayoutParams(alp);
		return rl;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	public long getLastLoadTime() {
		return lastLoadTime;
	}
	
	boolean isTestMode() {
		// Falls back to false when there is no manager.
		return adManager != null ? adManager.runAdsInTestMode() : false;
	}
	
	/**
	 * Hex MD5 of the UTF-8 bytes, with each byte padded to two lowercase digits for a 32-character
	 * result. Any failure becomes an unchecked RuntimeException.
	 */
	protected static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
    	        String h = Integer.toHexString(0xFF & messageDigest[i]);
    	        while (h.length() < 2)
    	            h = "0" + h;
    	        hexString.append(h);
            }
            return hexString.toString();
       } catch (Exception e) {
            throw new RuntimeException();
       }
	}
	
	/**
	 * Zeroes lastLoadTime before telling the manager, so getLastLoadTime reads 0 after a click.
	 */
	protected void adClicked() {
		resetLastLoadTime();
		adManager.adClicked();
	}
}
