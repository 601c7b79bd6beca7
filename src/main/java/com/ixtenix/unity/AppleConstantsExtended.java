/*
 * Adds more analytics event names, parameter keys and values on top of AppleConstants by extending
 * it, so a class implementing this interface sees both sets unqualified. It holds only
 * compile-time String constants, with no state or behaviour.
 */
package com.ixtenix.unity;

public interface AppleConstantsExtended extends AppleConstants {
	
	/**
	 * GridShown and GridClosed are different strings from GridShow and GridClose in
	 * AppleConstants, so the two pairs are logged as separate events.
	 */
	public static final String kFlurryEventGridShown = "GridShown";
	public static final String kFlurryEventGridClosed = "GridClosed";
	
	/**
	 * These add _loop forms for both legs, matching the existing tickle_stomach_loop value.
	 */
	public static final String kFlurryBenUITouchTickleLeftLegLoop = "tickle_left_leg_loop";
	public static final String kFlurryBenUITouchTickleRightLegLoop = "tickle_right_leg_loop";
	
	public static final String kFlurryBenUITouchZoneTelephone = "zone_telephone";
	
	/**
	 * The clips_, offers_ and misc_ prefixes group these names by source. Each string is a
	 * complete name, and no separate key constants are declared for them here.
	 */
	public static final String kEventClipsProvider = "clips_clipsProvider";
	public static final String kEventClipsRewardReceived = "clips_rewardReceived";
	public static final String kEventRewardReceived = "offers_rewardReceived";
	public static final String kEventOffersProvider = "offers_offersProvider";
	public static final String kEventOffersReceived = "offers_offersReceived";
	public static final String kEventOffersNReceived = "offers_numOffersReceived";
	public static final String kEventOffersRequested = "offers_offersRequested";
	public static final String kEventOffersReceivedNone = "offers_offersReceivedNone";
	public static final String kEventOffersReceivedNoneTimeout = "offers_offersReceivedNoneTimeout";
	public static final String kEventOfferClicked = "offers_offerClicked";
	
	/**
	 * PhotoSent has two keys, retakesCount and log2captureTime, while FirstPhotoSent below is a
	 * separate event with its own single key.
	 */
	public static final String kEventPhotoSent = "PhotoSent";
	public static final String kEventPhotoSentParameterRetakesCount = "retakesCount";
	public static final String kEventPhotoSentParameterLog2captureTime = "log2captureTime";
	
	public static final String kEventFirstPhotoSent = "FirstPhotoSent";
	public static final String kEventFirstPhotoSentParameterNumberOfSessionBeforeSend = "numberOfSessionBeforeSend";
	
	/**
	 * WheelOfFortune comes with two values, daily and push.
	 */
	public static final String kEventWheelOfFortune = "WheelOfFortune";
	public static final String kEventWheelOfFortuneParameterDaily = "daily";
	public static final String kEventWheelOfFortuneParameterPush = "push";
	
	public static final String kEventPromoUrl = "PromoUrl";
	public static final String kEventPromoUrlParameterVideoShownUrl = "url";
	public static final String kEventPromoUrlParameterAccepted = "accepted";
	
	public static final String kEventMiscProvider = "misc_rewardProvider";
	public static final String kEventMiscRewardReceived = "misc_rewardReceived";
	
	/**
	 * OfferRewarded and OfferClicked are paired with the single key pack.
	 */
	public static final String kEventO7RewardReceived = "OfferRewarded";
	public static final String kEventO7RewardClicked = "OfferClicked";
	public static final String kEventO7RewardParamName = "pack";
	
	public static final String kEventToiletGame = "ToiletGame";
	public static final String kEventToiletGameParameterRegular = "regular";
	public static final String kEventToiletGameParameterChild = "child";
	
	/**
	 * ChatSession carries two keys, inputsLog2 and lengthLog2.
	 */
	public static final String kEventChatSession = "ChatSession";
	public static final String kEventChatSessionParameterInputs = "inputsLog2";
	public static final String kEventChatSessionParameterLength = "lengthLog2";
	
	/**
	 * DailyReminderRewarded takes the key hour, while DailyReminderSet below has no key constant.
	 */
	public static final String kEventDailyReminderRewarded = "DailyReminderRewarded";
	public static final String kEventDailyReminderRewardedParameterHour = "hour";
	
	public static final String kEventDailyReminderSet = "DailyReminderSet";
	
	public static final String kEventPuzzleTileCompleted = "PuzzleTileCompleted";
	public static final String kEventPuzzleTileCompletedParameterTile = "tile";
	
	/**
	 * PuzzleShared values are the same strings as the facebook, renren and library share values in
	 * AppleConstants.
	 */
	public static final String kEventPuzzleShared = "PuzzleShared";
	public static final String kEventPuzzleSharedParameterFacebook = "facebook";
	public static final String kEventPuzzleSharedParameterRenren = "renren";
	public static final String kEventPuzzleSharedParameterLibrary = "library";

	
	public static final String kEventToothbrushTimer = "ToothbrushTimer";
	public static final String kEventToothbrushTimerParameterTime = "time";
	
	public static final String kEventUserGender = "UserGender";
	public static final String kEventUserGenderParameterSex = "sex";
	
	/**
	 * Despite the Parameter in its constant name, this holds NewsShown, which is mixed-case like
	 * the event names.
	 */
	public static final String kEventNewsParameterShown = "NewsShown";
	
	public static final String kEventFaceGesture = "FaceGesture";
	public static final String kEventFaceGestureParameter = "gesture";
	
	public static final String kEventPhotosClosed = "PhotosClosed";
	public static final String kEventPhotosClosedParameterNumberViewed = "numberViewed";
	public static final String kEventPhotosClosedParameterNumberLiked = "numberLiked";
	
	public static final String kEventLikeViewShown = "LikeViewShown";
	public static final String kEventLikeViewShownParameterDidLike = "didLike";
	
	/**
	 * The three addon events share the key addon.
	 */
	public static final String kEventAddonBuy = "AddonBuy";
	public static final String kEventAddonRecycle = "AddonRecycle";
	public static final String kEventAddonShare = "AddonShare";
	public static final String kEventAddonParameter = "addon";
	
	/**
	 * Both pairs here hold identical strings (mms, link), matching how email and facebook appear
	 * in both the menu and completion groups.
	 */
	public static final String kEventShareActionSheetMMS = "mms";
	public static final String kEventSharedViaMMS = "mms";
	
	public static final String kEventShareActionSheetLinkParameter = "link";
	public static final String kEventSharedParameterLink = "link";
}
