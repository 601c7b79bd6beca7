/*
 * Builds the inline video card for one app offer. It inflates the layout and starts an
 * ExoVideoPlayer on the offer's video URL, and if that player reports an error it swaps in a
 * NativeVideoPlayer with near-identical callbacks. The player callbacks drive the UI state held in
 * the fields below. A start shows the top controls, schedules their dimming after 3000 ms, fades
 * the video in and keeps the screen on. An end reports the watch once, may grant a reward and
 * shows the call-to-action image. Click handlers forward to the host's listeners through a shared
 * one-second debounce, and detaching releases the player.
 */
package com.cybeto.gamewall.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybeto.gamewall.GameWallImpl;
import com.cybeto.gamewall.GameWallView;
import com.cybeto.gamewall.R;
import com.cybeto.gamewall.assets.AnimFactory;
import com.cybeto.gamewall.assets.AssetsManager;
import com.cybeto.gamewall.assets.AssetsManagerSetBitmapTask;
import com.cybeto.gamewall.assets.UnscaledBitmapLoader;
import com.cybeto.gamewall.dialogs.DialogNoInternet;
import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.gamewall.interfaces.OnVideoRewardGeneratedListener;
import com.cybeto.gamewall.video.exoplayer.ExoVideoPlayer;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesRewardsHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.net.URL;

/**
 * This is a class representing a video view of inline prequalification.
 *
 */
@SuppressWarnings("unused")
public class InWallVideoView extends RelativeLayout {

  private static final String TAG = InWallVideoView.class.getName();

  /**
   * May be null; then no player is created and the CTA image falls back to the default icon.
   */
  private AppOffer offer;
  private AppOfferWithResult offerWithResult;

  /**
   * Fields are set by the player callbacks and click handlers below. videoVisible tracks whether
   * the video layout has been faded in, so repeated start callbacks don't restart the fade-in.
   */
  private boolean videoVisible = false;
  /**
   * Set by showCloseNotice and cleared by hideCloseNotice; both end callbacks check it so a notice
   * still open is hidden when playback finishes.
   */
  public boolean closeNoticeShown = false;
  /**
   * Set true when the top controls are dimmed, by HideControlsTask, the inline runnable or an end
   * callback, and set false on each video start.
   */
  public boolean controlsHidden = false;
  /**
   * Guards reportVideoWatchedEvent so the watched event is sent once per playback; a replay the
   * player accepts resets it.
   */
  private boolean watchedReported = false;

  private Publisher publisher;

  /**
   * Created in the constructor, so it posts the delayed dimming tasks to that thread's looper; it
   * is cleared at video end and on detach.
   */
  private Handler handler;

  private FrameLayout videoLayout;
  /**
   * Package-visible so HideControlsTask can change its alpha.
   */
  RelativeLayout topControlsLayout;

  private View closeButton;
  private ProgressBar progressBar;
  private TextView counterText;

  private ImageView muteButton;

  private RelativeLayout ctaLayout;
  private ImageView ctaImage;

  private RelativeLayout noticeLayout;
  private TextView noticeText;
  private ImageView noticeCloseButton;
  private TextView noticeMessage;

  /**
   * Null when the offer has no video URL. It is replaced by a NativeVideoPlayer if the
   * ExoVideoPlayer reports an error, and set to null on detach.
   */
  VideoPlayerInterface videoPlayer;

  /**
   * Wires everything in one pass: layout lookups, optional font, player creation, click handlers
   * and the CTA image load. clickListener is the host's close action and also serves the notice's
   * close button.
   */
  public InWallVideoView(Context context,
                         final AppOffer appOffer,
                         final AppOfferWithResult offerWithResult,
                         final Publisher appPublisher,
                         final OnClickListener clickListener,
                         final OnVideoRewardGeneratedListener rewardListener,
                         final OnOfferClickListener offerClickListener) {
    super(context);
    this.offer = appOffer;
    this.offerWithResult = offerWithResult;
    this.publisher = appPublisher;
    this.handler = new Handler();

    inflate(getContext(), R.layout.gamewall_inwall_videoview, this);
    videoLayout = (FrameLayout) findViewById(R.id.ingamewall_video_layout);
    topControlsLayout = (RelativeLayout) findViewById(R.id.ingamewall_top_controls_layout);
    closeButton = findViewById(R.id.ingamewall_video_close);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    counterText = (TextView) findViewById(R.id.ingamewall_video_counter);
    muteButton = (ImageView) findViewById(R.id.ingamewall_video_mute);
    ctaLayout = (RelativeLayout) findViewById(R.id.ingamewall_cta_layout);
    ctaImage = (ImageView) findViewById(R.id.gamewallGamesListCTAImage);
    noticeLayout = (RelativeLayout) findViewById(R.id.ingamewall_video_notice_layout);
    noticeText = (TextView) findViewById(R.id.ingamewall_video_notice_text);
    noticeCloseButton = (ImageView) findViewById(R.id.ingamewall_video_notice_close);
    noticeMessage = (TextView) findViewById(R.id.ingamewall_video_notice_message);

    // The font file name comes from a string resource and is loaded from assets under fonts/. An
    // empty name skips this, and any failure is only logged, leaving the notice texts in the
    // default typeface.
    try {
      String fontPath = this.getContext().getResources().getString(R.string.bee7_font_file);
      if (Utils.hasText(fontPath)) {
        Typeface customFont = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/"
            + fontPath);

        noticeMessage.setTypeface(customFont);
        noticeText.setTypeface(customFont);
      }
    } catch (Exception e) {
      Logger.debug(TAG, e, "Failed to load font");
    }

    // No player is created without an offer and a non-empty video URL, so later calls must cope
    // with a null videoPlayer.
    if (offer != null && !TextUtils.isEmpty(offer.getVideoUrl())) {

        // The Exo player is tried first with the offer URL and the prequal global config; the
        // native fallback below is built with the same 0, false, true arguments.
        videoPlayer = new ExoVideoPlayer(getContext(), offer.getVideoUrl(), 0, false, true, new VideoCallbackListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public final ViewGroup attachTextureView(TextureView textureView) {

                // Any earlier texture is removed so only one video surface sits in the layout;
                // alpha starts at 0, and the start and end fade animations govern when it is seen.
                videoLayout.removeAllViews();
                videoLayout.setAlpha(0f);
                videoLayout.addView(textureView);

                return videoLayout;
            }

            @Override
            public void onError(String error) {

                Logger.debug("ExoVideoPlayer", "onError "+error);

                // The failure is reported before falling back, so a video that fails in both
                // players produces one failed event from each.
                publisher.onVideoFailedEvent(offer.getId(), error);

                // Replaces the field, so every later method, including the mute and notice
                // handlers, talks to the native player from here on.
                videoPlayer = new NativeVideoPlayer(getContext(), offer.getVideoUrl(), 0, false, true, new VideoCallbackListener() {
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public final ViewGroup attachTextureView(TextureView textureView) {

                        videoLayout.removeAllViews();
                        videoLayout.setAlpha(0f);
                        videoLayout.addView(textureView);

                        return videoLayout;
                    }

                    @Override
                    public void onError(String error) {

                        publisher.onVideoFailedEvent(offer.getId(), error);

                        Logger.debug("NativeVideoPlayer", "onError "+error);

                        // Clearing videoVisible lets a later successful start run the fade-in
                        // again.
                        videoVisible = false;
                    }

                    @Override
                    public void onBuffer(boolean done) {
                        if (done) {
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onVideoStart() {
                        Logger.debug(TAG, "onVideoStart");
                        // Same start sequence as the Exo callback below, but an inline runnable
                        // replaces HideControlsTask: controls appear at full opacity and are
                        // dimmed to 0.75 after 3000 ms.
                        topControlsLayout.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            topControlsLayout.setAlpha(1f);
                        }
                        controlsHidden = false;
                        videoPlayer.showMediaController();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    topControlsLayout.setAlpha(0.75f);
                                }
                                controlsHidden = true;
                                videoPlayer.hideMediaController();
                            }
                        }, 3000);

                        publisher.onVideoStartEvent(offer.getId());

                        // videoVisible stops repeated start callbacks from restarting the 550 ms
                        // fade-in while the video is already shown.
                        if (!videoVisible) {
                            Animation a = AnimFactory.createFadeInAnimation(videoLayout, false);
                            a.setDuration(550);
                            a.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    if (videoLayout != null) {
                                        videoLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            videoVisible = true;
                            videoLayout.startAnimation(a);
                        }
                        ((Activity)getContext()).getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    public void onVideoEnd(int percent, boolean isCloseButtonClick) {
                        Logger.debug(TAG, "onVideoEnd");
                        // Otherwise an open reward notice would stay over the finished video.
                        if (closeNoticeShown) {
                            hideCloseNotice();
                        }
                        // Reports at most once per playback because of watchedReported.
                        reportVideoWatchedEvent();
                        // A reward needs all of these: an end not caused by the close button, a
                        // listener, at least 98 percent played, and a FULLSCREEN_REWARD or
                        // INLINE_REWARD prequal type. For example, 97 percent gives nothing, and
                        // neither does a close-button end at 100.
                        if (offer != null && !isCloseButtonClick &&
                                (rewardListener != null) && percent >= 98 &&
                                (publisher.getAppOffersModel().
                                        getVideoPrequaificationlType() == AppOffersModel.VideoPrequalType.FULLSCREEN_REWARD ||
                                        publisher.getAppOffersModel()
                                                .getVideoPrequaificationlType() == AppOffersModel.VideoPrequalType.INLINE_REWARD)) {
                            Logger.debug("InWallVideoView", "onVideoEnd " + offer.getLocalizedName() + " " + offer.getId());
                            rewardListener.onVideoRewardGenerated(offer);
                        }
                        // Drops the pending 3000 ms dimming task so it cannot run after the
                        // controls are hidden here.
                        handler.removeCallbacksAndMessages(null);
                        // Unlike the Exo callback, this fallback swaps the controls for the CTA
                        // and fades out even when the end came from the close button.
                        topControlsLayout.setVisibility(View.GONE);
                        ctaLayout.setVisibility(View.VISIBLE);
                        controlsHidden = true;
                        Animation a = AnimFactory.createFadeOutAnimation(videoLayout);
                        a.setDuration(550);
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if(videoLayout != null){
                                    // INVISIBLE rather than GONE keeps the video layout's space in
                                    // the RelativeLayout.
                                    videoLayout.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        // Cleared before the fade-out starts, so a start arriving during it fades
                        // the video back in.
                        videoVisible = false;
                        videoLayout.startAnimation(a);
                        ((Activity)getContext()).getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    public void onTimeToEndUpdate(long secondsToEnd) {
                        if (counterText != null) {
                            // Shows the remaining seconds exactly as the player reports them.
                            counterText.setText(String.valueOf(secondsToEnd));
                        }
                    }
                });
            }

            @Override
            public void onVideoEnd(int percent, boolean isCloseButtonClick) {
                if (closeNoticeShown) {
                    hideCloseNotice();
                }
                reportVideoWatchedEvent();
                // Same reward rule as the fallback: a natural end at 98 percent with INLINE_REWARD
                // calls onVideoRewardGenerated, while 97 percent does not.
                if (offer != null && !isCloseButtonClick &&
                        (rewardListener != null) && percent >= 98 &&
                        (publisher.getAppOffersModel().
                                getVideoPrequaificationlType() == AppOffersModel.VideoPrequalType.FULLSCREEN_REWARD ||
                                publisher.getAppOffersModel()
                                        .getVideoPrequaificationlType() == AppOffersModel.VideoPrequalType.INLINE_REWARD)) {
                    rewardListener.onVideoRewardGenerated(offer);
                }
                // Cancels any HideControlsTask still waiting from the last start.
                handler.removeCallbacksAndMessages(null);
                // On a close-button end the controls and video are left as they are; only other
                // ends hide the controls, show the CTA and fade the video out to INVISIBLE.
                if (!isCloseButtonClick) {
                    topControlsLayout.setVisibility(View.GONE);
                    ctaLayout.setVisibility(View.VISIBLE);
                    controlsHidden = true;
                    Animation a = AnimFactory.createFadeOutAnimation(videoLayout);
                    a.setDuration(550);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if(videoLayout != null){
                                videoLayout.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    videoVisible = false;
                    videoLayout.startAnimation(a);
                }
                ((Activity)getContext()).getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Shows the controls at full opacity (the alpha call needs API 16) and marks them
            // visible for HideControlsTask to undo after 3000 ms. It also reports the start, fades
            // the video in once and keeps the screen on until an end callback clears the flag.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onVideoStart() {
                topControlsLayout.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    topControlsLayout.setAlpha(1f);
                }
                controlsHidden = false;
                videoPlayer.showMediaController();
                // Each start posts one more task; all of them are cancelled together at video end
                // or on detach.
                handler.postDelayed(new HideControlsTask(InWallVideoView.this), 3000);
                publisher.onVideoStartEvent(offer.getId());
                if (!videoVisible) {
                    Animation a = AnimFactory.createFadeInAnimation(videoLayout, false);
                    a.setDuration(550);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (videoLayout != null) {
                                videoLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    videoVisible = true;
                    videoLayout.startAnimation(a);
                }
                ((Activity)getContext()).getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onBuffer(boolean done) {
                if (done) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTimeToEndUpdate(long secondsToEnd) {
                if (counterText != null) {
                    counterText.setText(String.valueOf(secondsToEnd));
                }
            }
        }, this.publisher.getAppOffersModel().getVideoPrequalGlobalConfig());
    }

    // Uses the shared GameWallView lock and timestamp, and a click within 1000 ms of the previous
    // one only refreshes the timestamp. For example, after a click accepted at 5000 ms, clicks at
    // 5600 and 6500 are ignored and one at 7600 is accepted.
    closeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        synchronized (GameWallView.clickLock) {
          if ((SystemClock.elapsedRealtime() - GameWallView.lastClickTime) < 1000) {
            GameWallView.lastClickTime = SystemClock.elapsedRealtime();
          } else {
            GameWallView.lastClickTime = SystemClock.elapsedRealtime();
            // Reward history is checked against the daily frequency limit from the prequal global
            // config.
            boolean isRewardAlreadyGiven = new SharedPreferencesRewardsHelper(getContext(),
                publisher.getAppOffersModel().getVideoPrequalGlobalConfig()
                    .getMaxDailyRewardFreq())
                .
                    hasBeenRewardAlreadyGiven(offer.getId(), offer.getCampaignId());
            // With INLINE_REWARD and no reward given yet, the close press pauses the video behind
            // a notice instead of closing; otherwise the host's close listener runs.
            if (publisher.getAppOffersModel().getVideoPrequaificationlType() ==
                AppOffersModel.VideoPrequalType.INLINE_REWARD && !isRewardAlreadyGiven) {
              // show reward notice
              showCloseNotice();
            } else {
              if (clickListener != null) {
                clickListener.onClick(v);
              }
            }
          }
        }
      }
    });
    // The first mute icon follows the saved player preference and shows sound on when the
    // preference is absent.
    if (context.getSharedPreferences("bee7PlayerConf", 0).
        getBoolean("pref_player_mute_conf_key", false)) {
      muteButton.setImageDrawable(getResources().getDrawable(R.drawable.bee7_btn_sound_off));
    } else {
      muteButton.setImageDrawable(getResources().getDrawable(R.drawable.bee7_btn_sound_on));
    }
    muteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // toggleMute returns true when the player ends up unmuted, so the icon shows sound on and
        // the event reports mute false.
        if (videoPlayer.toggleMute()) {
          muteButton.setImageDrawable(getResources().getDrawable(R.drawable.bee7_btn_sound_on));
          reportVideoMuteEvent(false);
        } else {
          muteButton.setImageDrawable(getResources().getDrawable(R.drawable.bee7_btn_sound_off));
          reportVideoMuteEvent(true);
        }
      }
    });
    // Tapping the video opens the offer with origin INLINE_VIDEO, behind the same one-second
    // debounce as the close button.
    videoLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (offerClickListener != null) {
          synchronized (GameWallView.clickLock) {
            if ((SystemClock.elapsedRealtime() - GameWallView.lastClickTime) < 1000) {
              GameWallView.lastClickTime = SystemClock.elapsedRealtime();
            } else {
              GameWallView.lastClickTime = SystemClock.elapsedRealtime();
              offerClickListener.onOfferClick(offer, offerWithResult, true, Publisher.AppOfferStartOrigin.INLINE_VIDEO);
            }
          }
        }
      }
    });

    // True only once the creative URL has parsed and its load is queued; otherwise the offer icon
    // is used instead.
    boolean creativeIconAssigned = false;
    String creativeUrl = offer != null ? offer.getCreativeUrl() : null;

    // The load runs asynchronously, and a null bitmap falls back to the offer icon in
    // bitmapLoadedPost. A malformed URL throws before the flag is set, which leads to the same
    // fallback.
    if (!TextUtils.isEmpty(creativeUrl)) {
        try {
            URL url = new URL(creativeUrl);
            AssetsManagerSetBitmapTask creativeTask = new AssetsManagerSetBitmapTask(url, this.getContext()) {

                @Override
                public void bitmapLoadedPost(Bitmap bitmap) {

                    if (bitmap != null && ctaImage != null) {
                        ctaImage.setImageBitmap(bitmap);
                    } else { // Default icon

                        setOfferIconAsCreative(offer);
                    }
                }
            };
            AssetsManager.getInstance().runIconTask(creativeTask);
            creativeIconAssigned = true;
        } catch (Exception e) {/* No-op */}
    }

    if (!creativeIconAssigned) {
        setOfferIconAsCreative(offer);
    }

    // Differs from a tap on the video only in its origin, INLINE_VIDEO_IMG_BTN.
    ctaImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (offerClickListener != null) {
          synchronized (GameWallView.clickLock) {
            if ((SystemClock.elapsedRealtime() - GameWallView.lastClickTime) < 1000) {
              GameWallView.lastClickTime = SystemClock.elapsedRealtime();
            } else {
              GameWallView.lastClickTime = SystemClock.elapsedRealtime();
              offerClickListener.onOfferClick(offer, offerWithResult, true, Publisher.AppOfferStartOrigin.INLINE_VIDEO_IMG_BTN);
            }
          }
        }
      }
    });
    // Tapping the notice dismisses it. Playback then continues: seekToVideonEnd(3000) is called
    // when shouldSeekToEnd is true, and otherwise the player resumes the video that
    // showCloseNotice paused.
    noticeLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideCloseNotice();
        if (videoPlayer != null) {
          if (videoPlayer.shouldSeekToEnd()) {
            videoPlayer.seekToVideonEnd(3000);
          } else {
            videoPlayer.resumeVideo();
          }
        }
      }
    });
    // The notice's close button calls the host close listener directly, so it bypasses both the
    // reward check and the debounce.
    noticeCloseButton.setOnClickListener(clickListener);
    // Same continue action as a tap on the notice layout.
    noticeText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideCloseNotice();
        if (videoPlayer != null) {
          if (videoPlayer.shouldSeekToEnd()) {
            videoPlayer.seekToVideonEnd(3000);
          } else {
            videoPlayer.resumeVideo();
          }
        }
      }
    });
  }

  /**
   * Used when there is no creative or it loaded as null. A null offer gets AssetsManager's default
   * icon; otherwise the icon URL is picked for the screen resources and its source is treated as
   * XXXHDPI.
   */
  private void setOfferIconAsCreative(AppOffer offer) {

      if (offer == null) {
          if (ctaImage != null) {
              ctaImage.setImageBitmap(AssetsManager.getDefaultIcon(this.getContext()));
          }
      } else {
          AppOffer.IconUrlSize iconUrlSize = GameWallImpl.getIconUrlSize(this.getResources());
          UnscaledBitmapLoader.ScreenDPI screenDPIType = UnscaledBitmapLoader.ScreenDPI.DENSITY_XXXHDPI;
          AssetsManagerSetBitmapTask iconTask = new AssetsManagerSetBitmapTask(
                  offer.getIconUrl(iconUrlSize), this.getContext()) {
              @Override
              public void bitmapLoadedPost(Bitmap bitmap) {
                  if (ctaImage != null) {
                      ctaImage.setImageBitmap(bitmap);
                  }
              }
          };
          iconTask.setSourceImageDPI(screenDPIType);
          AssetsManager.getInstance().runIconTask(iconTask);
      }

  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  /**
   * Does not change the player's URL, but handlers and callbacks read this field when they run, so
   * later events carry the new offer's id.
   */
  public void setAppOffer(AppOffer offer) {
    this.offer = offer;
  }

  public void showVideoView() {
    if (videoPlayer != null) {
      videoPlayer.showVideo();
    }
  }

  /**
   * Stops playback only; the player is released in onDetachedFromWindow.
   */
  public void remove() {
    if (videoPlayer != null) {
      videoPlayer.stopVideo();
    }
  }

  /**
   * False when no player exists.
   */
  public final boolean isVideoPlaying() {
    return videoPlayer != null ? videoPlayer.isPlaying() : false;
  }

  /**
   * Pauses the video while the notice is up; the notice's tap handlers resume it or seek it.
   */
  public void showCloseNotice() {
    noticeLayout.setVisibility(View.VISIBLE);
    closeNoticeShown = true;
    if (videoPlayer != null) {
      videoPlayer.pauseVideo();
    }
  }

  /**
   * Does not resume playback; the callers decide that.
   */
  public void hideCloseNotice() {
    noticeLayout.setVisibility(View.GONE);
    closeNoticeShown = false;
  }

  public void pauseVideo() {
    if (videoPlayer != null) {
      videoPlayer.pauseVideo();
    }
  }

  public void resumeVideo() {
    if (videoPlayer != null) {
      videoPlayer.resumeVideo();
    }
  }

  /**
   * When offline, only a no-internet dialog is shown. When online, a replay the player accepts
   * resets watchedReported so the next end reports again, and it sends the replay event; a refused
   * replay changes nothing.
   */
  public void replayVideo() {
    if (!Utils.isOnline(this.getContext())) {
      DialogNoInternet noInternetPopUp = new DialogNoInternet(this.getContext());
      noInternetPopUp.show();
    } else {
      if (videoPlayer != null && videoPlayer.replay()) {
        watchedReported = false;
        publisher.onVideoReplayEvent(offer.getId());
      }
    }
  }

  /**
   * Ends this view's use: the player is destroyed, pending dimming tasks are removed before the
   * handler is dropped so none runs on a detached view, and the offer, publisher, CTA image and
   * video layout references are cleared.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (videoPlayer != null) {
      videoPlayer.onDestroy();
    }
    videoPlayer = null;
    handler.removeCallbacksAndMessages(null);
    handler = null;
    offer = null;
    publisher = null;
    ctaImage.setImageDrawable(null);
    ctaImage.destroyDrawingCache();
    ctaImage = null;
    videoLayout.removeAllViews();
    videoLayout = null;
    System.gc();
  }

  /**
   * Sends the played percent and the offer's video reward once; the flag is set before the call.
   */
  public void reportVideoWatchedEvent() {
    if (!watchedReported) {
      watchedReported = true;
      publisher.onVideoPrequalificationWatched(offer.getId(), videoPlayer.getPlayedPercent(), offer.getVideoReward());
    }
  }

  /**
   * mute true means the user has just muted.
   */
  public void reportVideoMuteEvent(boolean mute) {
    publisher.onVideoMuteEvent(offer.getId(), mute);
  }
}
