/*
 * Shows one full-screen native view at a time over the Unity player and closes it again. Each view
 * helper is built once against the placeholder layout and picked by its CommonSoftViews id.
 * checkAndOpenSoftView pauses Unity, wraps the chosen helper in a dialog and shows it. Each
 * helper's hideImpl override calls back into checkAndCloseSoftView, which dismisses the dialog and
 * resumes Unity. The appSoftPaused and mainPaused flags gate opening, so a second view is refused
 * while one is up.
 */
package com.ixtenix.unity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSoftViewHelper;
import com.ixtenix.funnetworks.news.SoftHTMLNewsViewHelper;
import com.ixtenix.funnetworks.ui.SoftVideoSharingGalleryView;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.nonwardrobe.OffersViewHelper;
import com.ixtenix.unity.ads.UnityAdManager;
import com.ixtenix.unity.o7interstitial.O7InterstitialData;
import com.ixtenix.unity.o7interstitial.O7InterstitialLoadedCallback;
import com.ixtenix.unity.o7interstitial.O7InterstitialManager;
import com.ixtenix.unity.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.unity.youtube.YouTubeLoginView;

public class SoftViewHandler implements EventListener {

	private UnityHelper main;
	
	private SoftHTMLNewsViewHelper newsHTMLViewHelper;
	private GridSoftViewHelper gridViewHelper;
	private SoftVideoSharingGalleryView videoGalleryView;
	private YouTubeLoginView youtubeLoginView;
	private OffersViewHelper offersViewHelper;

	private O7InterstitialViewHelper interstitialViewHelper;
	private O7InterstitialManager interstitialManager;
	
	/**
	 * shownDialog and shownSoftView are set together on open and cleared together on close; a
	 * non-null shownDialog is what lets a close request take effect.
	 */
	private Dialog shownDialog;
	private SoftViewHelper shownSoftView;

	/**
	 * True from a successful open until the matching close; while set, every open request returns
	 * null.
	 */
	private boolean appSoftPaused;
	/**
	 * Set by event -2 and cleared by event -1 in onEvent; while true, open requests return null.
	 */
	private boolean mainPaused;
	
	public SoftViewHandler(UnityHelper main) {
		this.main = main;
		initSoftViews();
	}
	
	/**
	 * Creates every helper once. Each anonymous subclass routes its hide request back through
	 * checkAndCloseSoftView with its own id, so a view that closes itself also tears down the
	 * dialog and resumes Unity.
	 */
	private void initSoftViews() {
		
		this.newsHTMLViewHelper = new SoftHTMLNewsViewHelper(main, R.id.softViewPlaceholder) {
			
			@Override
			protected void logEvent(String name, Object...args) {
				Analytics.logEvent(name, args);
			}
			
			@Override
			public void hideImpl() {
				checkAndCloseSoftView(CommonSoftViews.NEWS);
			}
			
			// The news view may show only once its content is preloaded; when it may not, Unity is
			// sent _NativeDialogCancelled.
			@Override
			public boolean canShowInternal() {
				return isPreloaded();
			}
			
			@Override
			public void reportWontShow() {
				UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
			}
			
		};
		
		this.gridViewHelper = new GridSoftViewHelper(main, R.id.softViewPlaceholder) {
			
			@Override
			protected void logEvent(String name, Object...args) {
				Analytics.logEvent(name, args);
			}
			
			@Override
			public void hideImpl() {
				checkAndCloseSoftView(CommonSoftViews.GRID);
			}
		};
		
		// main must also implement the offers callback interface, or this cast throws
		// ClassCastException during construction.
		this.offersViewHelper = new OffersViewHelper((OffersViewHelper.NonWardrobeOffersCallback) main, R.id.softViewPlaceholder);
		this.offersViewHelper.setHideEarnTextView(false);
		
		// This view and the YouTube login view take a container ViewGroup, first looked up in the
		// activity; on open it is replaced by the dialog's own placeholder.
		this.videoGalleryView = new SoftVideoSharingGalleryView(main, 
				(ViewGroup) main.findViewById(R.id.softViewPlaceholder), 
				EventBus.getInstance()) {
			
			@Override
			protected void hideImpl() {
				checkAndCloseSoftView(CommonSoftViews.VG);
			}
			
		};
		
		this.youtubeLoginView = new YouTubeLoginView(main, (ViewGroup) main.findViewById(R.id.softViewPlaceholder)) {
			
			@Override
			public void hideImpl() {
				checkAndCloseSoftView(CommonSoftViews.YOUTUBE_LOGIN);
			}
			
		};
		
		this.interstitialViewHelper = new O7InterstitialViewHelper(main, R.id.softViewPlaceholder) {
			
			@Override
			public void hideImpl() {
				checkAndCloseSoftView(CommonSoftViews.O7_INTERSTITIAL);
			}
			
			@Override
			public boolean canShowInternal() {
				return isPreloaded();
			}
			
			@Override
			public void reportWontShow() {
				UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
			}
			
		};
		
		this.interstitialManager = new O7InterstitialManager(main, this.interstitialViewHelper);
		// Flags the ad as ready for the loaded data's channel only if the manager still reports
		// that interstitial as pending; a load that is no longer pending leaves the ready flag
		// untouched.
		this.interstitialManager.setCallback(new O7InterstitialLoadedCallback() {
			
			@Override
			public void onInterstitialLoaded(O7InterstitialData data) {
				if(interstitialManager.interstitialPending(data)) {
					UnityAdManager.setO7InterstitialAdReady(data.channelId, true);
				}
			}
			
		});
		
	}
	
	public SoftViewHelper checkAndOpenSoftView(final int nativeDialogId) {
		return checkAndOpenSoftView(nativeDialogId, null);
	}
	
	/**
	 * Returns the helper that was shown, or null when either pause flag is set, the id is unknown
	 * or canShow() refuses. On success Unity stays paused until checkAndCloseSoftView runs for a
	 * matching id.
	 */
	public SoftViewHelper checkAndOpenSoftView(final int nativeDialogId, final String loadUrl) {
		
		SoftViewHelper softViewHelper;

		if(this.mainPaused) {
			softViewHelper = null;
		} else if(this.appSoftPaused) {
			softViewHelper = null;
		} else {
			softViewHelper = this.resolveSoftView(nativeDialogId, loadUrl);
			if(softViewHelper != null) {
				if(softViewHelper.canShow()) {
					this.shownSoftView = softViewHelper;
					
					// With appSoftPaused set here, any nested open request returns null until the
					// close clears it.
					this.appSoftPaused = true;
					this.main.pauseUnity();
					
					this.shownDialog = new Dialog(this.main, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
						
						// Back never dismisses the dialog itself; it goes only to the shown
						// helper, and the helper's answer is ignored here.
						@Override
						public void onBackPressed() {
							handleOnBackPressedEvent();
						}
						
					};
					
					this.shownDialog.setContentView(R.layout.soft_view_placeholder);
					// Not cancelable, so Back or an outside touch does not dismiss it; closing
					// goes through checkAndCloseSoftView, which keeps the pause flag and Unity's
					// paused state in step with the dialog.
					this.shownDialog.setCancelable(false);
					this.shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							//swallow the first SEARCH key press
							if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
								return true;
							} else {
								return false;
							}
						}
						
					});
					// A failed show is only logged; the helper is still attached and shown below.
					try {
						this.shownDialog.show();
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					softViewHelper.setDialog(this.shownDialog);
					// These two views draw into the container they hold, so pointing it at the
					// dialog's placeholder makes them render inside the dialog instead of the
					// activity layout.
					if(softViewHelper instanceof SoftVideoSharingGalleryView) {
						((SoftVideoSharingGalleryView) softViewHelper).setContainer((ViewGroup) this.shownDialog.findViewById(R.id.softViewPlaceholder));
					} else if(softViewHelper instanceof YouTubeLoginView) {
						((YouTubeLoginView) softViewHelper).setContainer((ViewGroup) this.shownDialog.findViewById(R.id.softViewPlaceholder));
					}
					
					softViewHelper.show();
				} else {
					softViewHelper = null;
				}
			}
		}
		
		return softViewHelper;
		
	}
	
	/**
	 * Only resolves, except for GRID, which also reconfigures the grid. Unknown ids give null.
	 */
	protected SoftViewHelper resolveSoftView(final int nativeDialogId, final String loadUrl) {
		
		SoftViewHelper softViewHelper = null;
			
		switch(nativeDialogId) {
		case CommonSoftViews.O7_INTERSTITIAL:
			softViewHelper = this.interstitialViewHelper;
			break;
		case CommonSoftViews.NEWS:
			softViewHelper = this.newsHTMLViewHelper;
			break;
		case CommonSoftViews.GRID:
			// A null loadUrl selects the default grid URL with the flag true and the close_news
			// button; a given URL is used with the flag false and the video gallery close button.
			// Closing also passes null, so a close resets the grid to the default URL.
			this.gridViewHelper.setLoadUrl(loadUrl != null ? loadUrl : GridManager.getGridHtmlUrl(this.main), loadUrl == null);
			this.gridViewHelper.setCloseButton(loadUrl != null ? R.drawable.button_close_video_gallery : R.drawable.close_news);
			softViewHelper = this.gridViewHelper;
			break;
		case CommonSoftViews.OFFERS:
			softViewHelper = this.offersViewHelper;
			break;
		case CommonSoftViews.YOUTUBE_LOGIN:
			softViewHelper = this.youtubeLoginView;
			break;
		case CommonSoftViews.VG:
			softViewHelper = this.videoGalleryView;
			break;
		}
		
		return softViewHelper;
		
	}
	
	
	/**
	 * Does nothing for unknown ids or when no dialog is open. Otherwise it hides the helper for
	 * the given id, dismisses the dialog (failures are only logged), clears all shown state and
	 * resumes Unity.
	 */
	public void checkAndCloseSoftView(final int nativeDialogId) {
		
		SoftViewHelper softViewHelper = this.resolveSoftView(nativeDialogId, null);
		if(softViewHelper != null) {
			if(this.shownDialog != null) {
				softViewHelper.hide();
				
				try {
					this.shownDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				this.shownDialog = null;
				this.shownSoftView = null;
				this.appSoftPaused = false;
				this.main.resumeUnity();
			}
			
		}
		
	}
	
	/**
	 * Returns the shown helper's own answer, or false when no soft view is open.
	 */
	public boolean handleOnBackPressedEvent() {

		boolean backConsumed;
		if(this.shownSoftView != null) {
			backConsumed = this.shownSoftView.onBackPressed();
		} else {
			backConsumed = false;
		}

		return backConsumed;
		
	}
	
	public SoftHTMLNewsViewHelper getNewsHTMLViewHelper() {
		return this.newsHTMLViewHelper;
	}

	public GridSoftViewHelper getGridViewHelper() {
		return this.gridViewHelper;
	}
	
	public SoftVideoSharingGalleryView getVideoGalleryView() {
		return this.videoGalleryView;
	}
	
	public YouTubeLoginView getYouTubeLoginView() {
		return this.youtubeLoginView;
	}
	
	public O7InterstitialManager getInterstitialManager() {
		return this.interstitialManager;
	}
	
	@Override
	public void onEvent(int eventId, Object eventArg) {

		switch (eventId) {
		case -2:
			mainPaused = true;
			break;
		case -1:
			mainPaused = false;
			break;
		default:
			throw new IllegalStateException("Unhandeled event in AudioManager: " + eventId);
		}

	}
	
	public boolean isAppSoftPaused() {
		return this.appSoftPaused;
	}

}
