package com.ixtenix.unity.expansionfiles;

import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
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
import java.util.Arrays;

@RunWith(DeviceRunner.class)
public class ExpansionScreenTest {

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
		byte[] data = Files.readAllBytes(Paths.get("examples/main.23.com.ixtenix.bubbleshooterbattle.obb"));
		TestGame.putExpansionFile(Arrays.copyOf(data, data.length - 20));
		Activity screen = Robolectric.buildActivity(BBExpansionFileActivity.class).setup().get();
		waitForMessage(screen, R.string.expansion_file_verification_failed);
	}
}
