/*
 * Checks the YouTube sign-in view from start to end. It opens the OAuth page, exchanges the
 * returned code for tokens, checks that the channel is linked and subscribes to the configured
 * channel. The local server serves the three endpoints, and finishing the page on the redirect URL
 * with a code starts the chain of requests.
 */
package com.ixtenix.unity.youtube;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.unity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

@RunWith(DeviceRunner.class)
public class YouTubeLoginTest {

	private TestGame game;

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void signInExchangesTheCodeChecksTheChannelAndSubscribes() throws Exception {
		// The channel reply marks the account as linked, which lets the flow continue to the
		// subscription request.
		game = new TestGame().serve("o/oauth2/token", "{\"access_token\":\"at1\",\"expires_in\":\"3600\",\"refresh_token\":\"rt1\"}")
				.serve("youtube/v3/channels", "{\"items\":[{\"status\":{\"isLinked\":true}}]}")
				.serve("youtube/v3/subscriptions", "{\"id\":\"s1\"}");
		BubbleBattleNativeActivity activity = game.start();
		final ViewGroup container = new FrameLayout(activity);
		// `hideImpl` is routed straight to `hide()`.
		YouTubeLoginView login = new YouTubeLoginView(activity, container) {
			@Override
			public void hideImpl() {
				hide();
			}
		};
		login.setApiKeys("client-1", "secret-1");
		login.setChannelId("channel-1");
		// The view can be shown only after both the API keys and the channel id have been set.
		assertTrue(login.canShow());
		login.show();

		WebView web = (WebView) container.findViewById(R.id.youTubeWeb);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://accounts.google.com/o/oauth2/auth?client_id=client-1&"));
		// the sign-in page sends the browser back with the code
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost?code=c1");

		// The engine message announcing a successful subscription marks the end of the chain.
		waitFor(() -> game.printed().contains("_SetSubscribedToYouTube true"));
		// Each of the three requests must have been sent exactly once, in the form shown: the code
		// exchange with the client credentials, the channel status query and the subscription to
		// channel-1.
		assertTrue(requests("POST /o/oauth2/token code=c1&client_id=client-1&client_secret=secret-1&").size() == 1);
		assertTrue(requests("GET /youtube/v3/channels?part=status&mine=true").size() == 1);
		assertTrue(requests("POST /youtube/v3/subscriptions?part=snippet {\"snippet\":{\"resourceId\":{\"channelId\":\"channel-1\"}}}").size() == 1);
	}
}
