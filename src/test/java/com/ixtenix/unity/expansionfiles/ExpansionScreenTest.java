/*
 * Checks what the expansion file screen reports for a missing file and for a damaged one, and
 * which download states a failed development download reports. `waitForMessage` polls the progress
 * text until it matches, then asserts that no other activity was started, so the screen stayed on
 * its error.
 */
package com.ixtenix.unity.expansionfiles;

import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.ixtenix.bubbleshooterbattle.BBExpansionFileActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.unity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(DeviceRunner.class)
public class ExpansionScreenTest {

	/**
	 * Takes a string resource id, resolves it to text and waits until the progress label shows
	 * exactly that text.
	 */
	private void waitForMessage(final Activity screen, int message) throws Exception {
		final String text = screen.getString(message);
		waitFor(() -> text.equals(((TextView) screen.findViewById(R.id.expansion_file_download_progress_bar_text)).getText().toString()));
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void missingFileShowsTheDownloadFailure() throws Exception {
		Activity screen = Robolectric.buildActivity(BBExpansionFileActivity.class).setup().get();
		waitForMessage(screen, R.string.expansion_file_download_fail);
	}

	@Test
	public void truncatedFileFailsVerification() throws Exception {
		// Dropping the last 20 bytes keeps the file present but makes verification fail, rather
		// than the download.
		byte[] data = Files.readAllBytes(Paths.get("examples/main.23.com.ixtenix.bubbleshooterbattle.obb"));
		TestGame.putExpansionFile(Arrays.copyOf(data, data.length - 20));
		Activity screen = Robolectric.buildActivity(BBExpansionFileActivity.class).setup().get();
		waitForMessage(screen, R.string.expansion_file_verification_failed);
	}

	@Test
	public void failedDevelopmentDownloadIsNotReportedCompleted() throws Exception {
		ExpansionFileActivity screen = Robolectric.buildActivity(BBExpansionFileActivity.class).setup().get();
		waitForMessage(screen, R.string.expansion_file_download_fail);
		final List<Integer> states = new ArrayList<Integer>();
		// Every state change is recorded in order, so the assertion below checks the whole
		// sequence.
		ExpansionFilesDownloader client = new ExpansionFilesDownloader(screen) {
			@Override
			public void onDownloadStateChanged(int newState) {
				states.add(newState);
			}
		};
		XAPKFile main = new XAPKFile();
		main.mIsMain = true;
		main.mFileVersion = 23;
		// the development server is not reachable here
		new DevelObbDownloader(screen, client, main).run();
		TestGame.idle(500);
		// The exact sequence is required; in particular it must not include a completion state.
		assertEquals(Arrays.asList(0, 2, 19), states);
	}
}
