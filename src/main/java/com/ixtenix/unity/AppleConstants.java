/*
 * Holds the fixed strings used to log analytics events: event names, the parameter keys that go
 * with them and the values those keys may take. Many groups follow the same shape: a mixed-case
 * event name such as AppLaunched, then a lower-case key such as launchedVia, then the allowed
 * values for that key. A caller builds one event by taking the name, a key and a value from the
 * same group. Every member is a compile-time constant String, so its value is copied into each
 * class that uses it, and a change only takes effect once those classes are rebuilt.
 */
package com.ixtenix.unity;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers written here
 * add nothing. A class that implements this interface, or AppleConstantsExtended, can use every
 * name unqualified.
 */
public interface AppleConstants {
	/**
	 * These four are parameter keys rather than event names; the value logged under each is
	 * supplied by the caller and is not constrained here.
	 */
	public static final String kFlurryEventParameterGameLevel = "level";
	public static final String kFlurryEventParameterGameSpeed = "speed";
	public static final String kFlurryEventParameterPurchaseItem = "purchaseItem";
	public static final String kFlurryEventParameterBabyCount = "babyCount";
	
	/**
	 * AppLaunched takes the key launchedVia, whose intended values are the three strings that
	 * follow. For example, a start from the home screen logs AppLaunched with
	 * launchedVia=homescreen.
	 */
	public static final String kFlurryEventAppLaunched = "AppLaunched";
	public static final String kFlurryEventAppLaunchedParameter = "launchedVia";
	public static final String kFlurryEventAppLaunchedHomeScreen = "homescreen";
	public static final String kFlurryEventAppLaunchedNotification = "notification";
	public static final String kFlurryEventAppLaunchedGrid = "grid";
	
	public static final String kFlurryEventAppLaunchedParameterChildMode = "childMode";
	public static final String kFlurryEventButtonCloseGrid = "GridClose";
	
	/**
	 * Each swipe kind is its own event name rather than a value of a shared key, so the four
	 * strings here are logged as four separate events.
	 */
	public static final String kFlurryEventSwipe = "Swipe";
	public static final String kFlurryEventSwipeLeftRight = "SwipeLeftRight";
	public static final String kFlurryEventSwipeLoop = "SwipeLoop";
	public static final String kFlurryEventSwipeUpDown = "SwipeUpDown";
	
	/**
	 * Touches is the event name, and Slap, Tickle and Punch are its values. They are capitalised
	 * like event names, but the Param in their constant names marks them as values.
	 */
	public static final String kFlurryEventTouch = "Touches";
	public static final String kFlurryEventTouchParamSlap = "Slap";
	public static final String kFlurryEventTouchParamTickle = "Tickle";
	public static final String kFlurryEventTouchParamPunch = "Punch";
	
	public static final String kFlurryEventButtonBallon = "ButtonBallon";
	public static final String kFlurryEventButtonKiss = "ButtonKiss";
	public static final String kFlurryEventButtonPlayGame = "ButtonPlayGame";	
	public static final String kFlurryEventButtonBabyGallery = "ButtonBabyGallery";
	public static final String kFlurryEventButtonThinkingOf = "ButtonThinkingOf";
	public static final String kFlurryEventButtonEatIcecream = "ButtonEatIcecream";
	public static final String kFlurryEventButtonEatIcecreamInLevelPicker = "ButtonEatIcecreamInLevelPicker";
	/**
	 * Constant names and logged strings do not always match. kFlurryEventInAppPurchase logs
	 * InAppPurchaseScreen, and the BuyIcecramViaLevelPicker constant logs an InAppPurchaseStarted_
	 * string, so search by the logged text when tracing an event back to this code.
	 */
	public static final String kFlurryEventInAppPurchase = "InAppPurchaseScreen";
	public static final String kFlurryEventInAppPurchaseBuyIcecramViaLevelPicker = "InAppPurchaseStarted_IcecreamViaLevelPicker";
	public static final String kFlurryEventInAppPurchaseCanceled = "InAppPurchaseCanceled";
	
	public static final String kFlurryEventButtonEatStrawberry = "ButtonEatStrawberry";
	public static final String kFlurryEventButtonEatCarrot = "ButtonEatCarrot";
	public static final String kFlurryEventButtonDrinkWater = "ButtonDrinkWater";
	public static final String kFlurryEventButtonDrinkLemonade = "ButtonDrinkLemonade";

	public static final String kFlurryEventPunchHead = "PunchHead";
	public static final String kFlurryEventPunchStomach = "PunchStomach";	
	
	public static final String kFlurryEventButtonShowGrid = "GridShow";

	public static final String kFlurryEventBabyGiraffeReceived = "BabyGiraffeReceived";
	
	/**
	 * Each of the two Parameter keys here (userWillRate and userWillLike) sits directly below the
	 * event it is named for.
	 */
	public static final String kFlurryEventRateApp = "RateAppOnAppStore";
	public static final String kFlurryEventRateParameter = "userWillRate";

	public static final String kFlurryEventFacebookLike = "FacebookLike";
	public static final String kFlurryEventFacebookLikeParameter = "userWillLike";

	public static final String kFlurryEventAppCircleInstallApp = "AppCircleInstallApp";
	
	public static final String kFlurryEventInAppPurchaseRefunded = "InAppPurchaseRefunded";
	
	/**
	 * The 2for1 group has separate Started and Completed event names, followed by three
	 * generic-looking keys: rewardId, price and appId.
	 */
	public static final String kFlurryEventInAppPurchase2for1Complete = "InAppPurchase2for1Completed";
	public static final String kFlurryEventInAppPurchase2for1Start = "InAppPurchase2for1Started";
	public static final String kFlurryEventInAppPurchase2for1RewardId = "rewardId";
	public static final String kFlurryEventInAppPurchase2for1Price = "price";
	public static final String kFlurryEventInAppPurchase2for1AppId = "appId";
		
	public static final String kFlurryEventGridPageShown = "GridPageShown";
	public static final String kFlurryEventGridPageShownParameter = "group";
	
	public static final String kFlurryEventGridTellAFriendEmailSent = "GridTellAFriendEmailSent";
	
	public static final String kFlurryEventGameNewGame = "GameNewGame";
	public static final String kFlurryEventGameRestartGame = "GameRestartGame";
	public static final String kFlurryEventGameMode = "GameMode";
	public static final String kFlurryEventGameAllLevelsFinished = "GameAllLevelsFinished";
	
	/**
	 * kFlurryBenUITouch holds UITouches with the key touches, which are exactly the strings of
	 * kEventCatUITouch and kEventCatUITouchParameter further down. Events logged through either
	 * constant therefore arrive under one name and cannot be told apart by name alone.
	 */
	public static final String kFlurryBenUITouch = "UITouches";
	public static final String kFlurryBenUITouchParameter = "touches";

	/**
	 * These are values for the touches key. By prefix, button_ is a button press, poke_ a tap on a
	 * body part or object, and slap_, swipe_ and tickle_ name the gesture; a trailing _loop marks
	 * the repeating form, as in tickle_stomach_loop.
	 */
	public static final String kFlurryBenUITouchButtonBurp = "button_burp";
	public static final String kFlurryBenUITouchButtonDrink = "button_drink";
	public static final String kFlurryBenUITouchButtonEat = "button_eat";
	public static final String kFlurryBenUITouchButtonLab = "button_lab";
	public static final String kFlurryBenUITouchButtonTelephone = "button_telephone";
	
	public static final String kFlurryBenUITouchPokeFoldedNewspaper = "poke_folded_newspaper";
	public static final String kFlurryBenUITouchPokeHead = "poke_head";
	public static final String kFlurryBenUITouchPokeLeftArm = "poke_left_arm";
	public static final String kFlurryBenUITouchPokeLeftLeg = "poke_left_leg";
	public static final String kFlurryBenUITouchPokeNewspaper = "poke_newspaper";
	public static final String kFlurryBenUITouchPokePicture = "poke_picture";
	public static final String kFlurryBenUITouchPokeRightArm = "poke_right_arm";
	public static final String kFlurryBenUITouchPokeRightLeg = "poke_right_leg";
	public static final String kFlurryBenUITouchPokeStomach = "poke_stomach";
	
	public static final String kFlurryBenUITouchSlapFace = "slap_face";
	public static final String kFlurryBenUITouchSwipeImage = "swipe_image";
	public static final String kFlurryBenUITouchTickleLeftLeg = "tickle_left_leg";
	public static final String kFlurryBenUITouchTickleNewspaper = "tickle_newspaper";
	public static final String kFlurryBenUITouchTickleRightLeg = "tickle_right_leg";
	public static final String kFlurryBenUITouchTickleStomach = "tickle_stomach";
	public static final String kFlurryBenUITouchTickleStomachLoop = "tickle_stomach_loop";
	
	
	/**
	 * ExperimentsInLab takes the key experiment with one of six values, explosion through implode.
	 */
	public static final String kFlurryBenLabExperiments = "ExperimentsInLab";
	public static final String kFlurryBenLabExperimentParameter = "experiment";
	public static final String kFlurryBenLabExperimentExplosion = "explosion";
	public static final String kFlurryBenLabExperimentDragon = "dragon";
	public static final String kFlurryBenLabExperimentSmoke = "smoke";
	public static final String kFlurryBenLabExperimentGasoline = "gasoline";
	public static final String kFlurryBenLabExperimentSparks = "sparks";
	public static final String kFlurryBenLabExperimentImplode = "implode";
	
	/**
	 * UITouchesTest is an event name distinct from UITouches, but it reuses the same key string,
	 * touches.
	 */
	public static final String kFlurryTom2UITouch = "UITouchesTest";
	public static final String kFlurryTom2UITouchParameter = "touches";
	
	/**
	 * VideoGalleryFlags takes the key flags with the value up, down or offensive.
	 */
	public static final String kEventMediaPreviewFlags = "VideoGalleryFlags";
	public static final String kEventMediaPreviewFlagsParameter = "flags";
	public static final String kEventMediaPreviewFlagsParameterUp = "up";
	public static final String kEventMediaPreviewFlagsParameterDown = "down";
	public static final String kEventMediaPreviewFlagsParameterOffensive = "offensive";

	
	
	/**
	 * These are the same strings as kFlurryBenUITouch and its parameter; only the constant names
	 * differ.
	 */
	public static final String kEventCatUITouch = "UITouches";
	public static final String kEventCatUITouchParameter = "touches";
	
	/**
	 * purr and the touch values below go under the touches key. Body parts such as head and tail
	 * carry no prefix, while on-screen buttons carry button_.
	 */
	public static final String kEventCatUISwipePurr = "purr";
	
	public static final String kEventCatUITouchHead = "head";
	public static final String kEventCatUITouchStomach = "stomach";
	public static final String kEventCatUITouchLeftLeg = "left_leg";
	public static final String kEventCatUITouchRightLeg = "right_leg";
	public static final String kEventCatUITouchTail = "tail";
	public static final String kEventCatUITouchCymbal = "button_cymbal";
	public static final String kEventCatUITouchScratch = "button_scratch";
	public static final String kEventCatUITouchFart = "button_fart";
	public static final String kEventCatUITouchMilk = "button_milk";
	public static final String kEventCatUITouchLarry = "button_larry";
	public static final String kEventCatUITouchPie = "button_pie";
	
	
	/**
	 * These add more touches values and follow the same button_ and poke_ prefixes as the earlier
	 * groups.
	 */
	public static final String kEventTom2UITouchButtonTom1App = "button_tom_1_app";
	public static final String kEventTom2UITouchButtonPaperBag = "button_paper_bag";
	public static final String kEventTom2UITouchButtonPillowFight = "button_pillow_fight";
	public static final String kEventTom2UITouchButtonBenFarts = "button_ben_farts";
	public static final String kEventTom2UITouchPokeTomChandelier = "poke_tom_chandelier";
	
	/**
	 * The unprefixed kEventUITouch values reuse the earlier convention, so petting_loop is the
	 * repeating form of petting.
	 */
	public static final String kEventUITouchPetting = "petting";
	public static final String kEventUITouchPettingLoop = "petting_loop";
	public static final String kEventUITouchPokeBellyLeft = "poke_belly_left";
	public static final String kEventUITouchPokeBellyRight = "poke_belly_right";
	public static final String kEventUITouchPokeLegs = "poke_legs";
	public static final String kEventUITouchPokeTail = "poke_tail";
	public static final String kEventUITouchPokeWindow = "poke_window";
	
	/**
	 * UITouchesLab is its own event name, separate from UITouches, and it again uses touches as
	 * the key.
	 */
	public static final String kEventBenLabUITouch = "UITouchesLab";
	public static final String kEventBenLabUITouchBen = "poke_ben";
	public static final String kEventBenLabUITouchArmchair = "armchairButton";
	public static final String kEventBenLabUITouchParameter = "touches";
	
	/**
	 * The tube colours map to numbered strings: yellow is tube1, green tube2, blue tube3 and
	 * purple tube4. The same mapping holds for both zones and buttons, so the colour comes from
	 * the constant name, not the number.
	 */
	public static final String kEventBenLabUITouchZoneTubeBlue = "tube3Zone";
	public static final String kEventBenLabUITouchZoneTubeGreen = "tube2Zone";
	public static final String kEventBenLabUITouchZoneTubePurple = "tube4Zone";
	public static final String kEventBenLabUITouchZoneTubeYellow = "tube1Zone";
	
	public static final String kEventBenLabUITouchButtonTubeBlue = "tube3Button";
	public static final String kEventBenLabUITouchButtonTubeGreen = "tube2Button";
	public static final String kEventBenLabUITouchButtonTubePurple = "tube4Button";
	public static final String kEventBenLabUITouchButtonTubeYellow = "tube1Button";
	
	/**
	 * KnockoutCount and Knockout below are two different event names, not one event with two
	 * spellings.
	 */
	public static final String kEventCatKnockout = "KnockoutCount";
	
	public static final String kEventTom2Knockout = "Knockout";
	
	/**
	 * TimeModeStats has no key constant here; its four mode values are normal, telephoning,
	 * reading and lab.
	 */
	public static final String kEventBenTimeStats = "TimeModeStats";
	
	public static final String kEventBenTimeStatsNormal = "normal";
	public static final String kEventBenTimeStatsTelephoning = "telephoning";
	public static final String kEventBenTimeStatsReading = "reading";
	public static final String kEventBenTimeStatsLab = "lab";
	
	
	/**
	 * CuckooUse comes with the strings upgraded and free and the values normal, flame and empty.
	 * Note that kEventTom2CuckooFire holds flame, not fire.
	 */
	public static final String kEventTom2Cuckoo = "CuckooUse";
	
	public static final String kEventTom2CuckooParamUpgraded = "upgraded";
	public static final String kEventTom2CuckooParamFree = "free";
	
	public static final String kEventTom2CuckooNormal = "normal";
	public static final String kEventTom2CuckooFire = "flame";
	public static final String kEventTom2CuckooEmpty = "empty";
	
	public static final String kEventLogInToGameCenter = "GameCenterLogin";
	
	public static final String kEventLogShowLeaderboard = "GameCenterShowLeaderboard";
	
	public static final String kEventLogPurchaseCuckoos = "PurchaseCuckoos";
	
	/**
	 * SubscribeToNewsletter takes the key subscribeMenu with the value subscribe, no or
	 * already_did.
	 */
	public static final String kEventSubscribeToNewsletter = "SubscribeToNewsletter";
	public static final String kEventSubscribeToNewsletterParameter = "subscribeMenu";
	public static final String kEventSubscribeToNewsletterSubscribe = "subscribe";
	public static final String kEventSubscribeToNewsletterNo = "no";
	public static final String kEventSubscribeToNewsletterAlreadyDid = "already_did";
	
	/**
	 * The MailSent event has its own key, questionNum, separate from subscribeMenu.
	 */
	public static final String kEventSubscribeToNewsletterMailSent = "SubscribeToNewsletterMailSent";
	public static final String kEventSubscribeToNewsletterMailSentParameter = "questionNum";
	
	/**
	 * These share-target values are the same strings as the matching kEventShareActionSheet
	 * constants: email, facebook, youtube and renren. A target therefore logs the same value
	 * whether the menu was clicked or the share completed.
	 */
	public static final String kEventSharedViaEmail = "email";
	public static final String kEventSharedToFacebook = "facebook";
	public static final String kEventSharedToPostFeedOnFacebook = "facebook_feed_publish";
	public static final String kEventSharedToYoutube = "youtube";
	public static final String kEventSharedToRenren = "renren";

	/**
	 * VideoGallery takes the key views, whose value is one of the five bucket labels that follow.
	 */
	public static final String kEventMediaPreview = "VideoGallery";
	public static final String kEventMediaPreviewParameter = "views";
	
	/**
	 * The bucket labels are plain text; nothing in this file converts a view count into one of
	 * them.
	 */
	public static final String kEventMediaPreviewViewsParameter_0 = "0";
	public static final String kEventMediaPreviewViewsParameterLessThan_5 = "1-5";
	public static final String kEventMediaPreviewViewsParameterLessThan_15 = "5-15";
	public static final String kEventMediaPreviewViewsParameterLessThan_50 = "15-50";
	public static final String kEventMediaPreviewViewsParameterMoreThan_50 = ">50";
	
	/**
	 * AboutScreen takes the key clicked. Its values follow, and the exit icon logs close, a string
	 * also used by the news and share-menu groups.
	 */
	public static final String kEventAboutScreen = "AboutScreen";
	public static final String kEventAboutScreenParameter = "clicked";
	
	
	public static final String kEventAboutScreenFacebookIcon = "facebookIcon";
	public static final String kEventAboutScreenTwitterIcon = "twitterIcon";
	public static final String kEventAboutScreenSubscribeIcon = "subscribeToNewsletterIcon";
	public static final String kEventAboutScreenPromoVideoIcon = "promoVideoIcon";
	public static final String kEventAboutScreenExitIcon = "close";
	
	/**
	 * NewsScreen takes the key selected with the value close, download or image.
	 */
	public static final String kEventNews = "NewsScreen";
	public static final String kEventNewsParameterSelected = "selected";
	
	public static final String kEventNewsClose = "close";
	public static final String kEventNewsDownload = "download";
	public static final String kEventNewsImage = "image";
	
	public static final String kEventOfflineAdClick = "ClickOfflineAdvertisement";
	
	/**
	 * VideoRecording carries two keys, duration and containsTelephoneCall, rather than a single
	 * key with a set of values.
	 */
	public static final String kEventVideoRecording = "VideoRecording";
	public static final String kEventVideoRecordingDuration = "duration";
	public static final String kEventVideoRecordingContainsTelephone = "containsTelephoneCall";
	
	/**
	 * RewardStats takes the key reward with the value notification, 2for1 or returning_user; here
	 * the key constant is declared after its values.
	 */
	public static final String kEventRewardAchived = "RewardStats";
	public static final String kEventRewardAchivedNotification = "notification";
	public static final String kEventRewardAchived2For1 = "2for1";
	public static final String kEventRewardAchivedReturningUser = "returning_user";
	public static final String kEventRewardAchivedParameter = "reward";
	
	/**
	 * ShareMenuClicked takes the target values below. The Image and Video Parameter constants hold
	 * the bare strings image and video.
	 */
	public static final String kEventShareActionSheet = "ShareMenuClicked";
	
	public static final String kEventShareActionSheetClose = "close";
	
	public static final String kEventShareActionSheetEmail = "email";
	public static final String kEventShareActionSheetFacebook = "facebook";
	public static final String kEventShareActionSheetYoutube = "youtube";
	public static final String kEventShareActionSheetRenren = "renren";
	public static final String kEventShareActionSheetPlay = "play";
	public static final String kEventShareActionSheetSaveToLibrary = "library";
	public static final String kEventShareActionSheetSetAsRingtone = "ringtone";
	
	public static final String kEventShareActionSheetImageParameter = "image";
	public static final String kEventShareActionSheetVideoParameter = "video";
	
	/**
	 * ShareMenuCompleted adds cookie and chat beside video and image.
	 */
	public static final String kEventSharedTo = "ShareMenuCompleted";
	
	public static final String kEventSharedParameterVideo = "video";
	public static final String kEventSharedParameterImage = "image";
	public static final String kEventSharedParameterImageCookie = "cookie";
	public static final String kEventSharedParameterImageChat = "chat";
	
	public static final String kEventUpgradeStarted = "UpgradeStarted";
	public static final String kEventUpgradeCompleted = "UpgradeCompleted";
	
	/**
	 * AdsRemoved takes the key method; its values are not listed here.
	 */
	public static final String kEventAdsRemovedWithPurchase = "AdsRemoved";
	public static final String kEventAdsRemovedWithPurchaseParam = "method";
	
	/**
	 * GridIconClicked takes the key appName, whose value is the caller's app name.
	 */
	public static final String kEventGridIcon = "GridIconClicked";
	public static final String kEventGridIconParameterName = "appName";
	
	public static final String kEventGridIconTellAFriendClick = "GridTellAFriend";
	public static final String kEventGridIconGiftAnApp = "GridGiftAnApp";
	
	/**
	 * ringtone and library are the same strings as kEventShareActionSheetSetAsRingtone and
	 * kEventShareActionSheetSaveToLibrary, so either constant logs identical text.
	 */
	public static final String kEventSetAsRingtone = "ringtone";

	public static final String kEventSavedToLibrary = "library";

	
	/**
	 * These constants drop the k prefix but are used the same way: FullPageAdShown takes the key
	 * provider.
	 */
	public static final String adsEventIDFullPageAdShown = "FullPageAdShown";
	public static final String adsParameterProvider = "provider";
	
	public static final String eventShareImageAdditionalEvent = "ShareImageAdditionalEvent";
	public static final String eventShareImageShared = "ShareImageShared";
	public static final String eventShareImageSharedSuccessfully = "ShareImageSharedSuccessfully";
	public static final String eventShareImageViewOpened = "ShareImageViewOpened";
	public static final String eventShareWardrobeImageShared = "ShareWardrobeImageShared";
	
	/**
	 * PushNotifications and PushNotificationsRetry share the key subscribed.
	 */
	public static final String kEventPushNotificationsSubscribed = "PushNotifications";
	public static final String kEventPushNotificationsRetrySubscribed = "PushNotificationsRetry";
	public static final String kEventPushNotificationsOption = "subscribed";
}
