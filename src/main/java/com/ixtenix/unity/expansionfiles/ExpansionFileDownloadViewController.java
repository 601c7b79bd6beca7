/*
 * Finds the download progress bar and its label in the activity's current layout and updates them,
 * so R.layout.apk_downloader must already be set.
 */
package com.ixtenix.unity.expansionfiles;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.ixtenix.unity.R;
import com.ixtenix.unity.splash.HorizontalProgressBar;

public class ExpansionFileDownloadViewController {
	
	@SuppressWarnings("unused")
	private Context context;
	private HorizontalProgressBar horizontalProgressBar;
	private TextView textView;

	public ExpansionFileDownloadViewController(Activity context) {
		this.context = context;
		horizontalProgressBar = (HorizontalProgressBar) context.findViewById(R.id.expansion_file_download_progress_bar);
		textView = (TextView) context.findViewById(R.id.expansion_file_download_progress_bar_text);
		updateProgressText(R.string.expansion_file_downloading);
	}
	
	public void updateProgress(long overallSize, long progress){
		// The division is done in float before truncation, e.g. 750 of 2000 gives 37.5, which is
		// shown as 37.
		int percentage = (int)((100f * progress) / overallSize); 
		horizontalProgressBar.setCompleted(percentage);
	}
	
	public void updateProgressText(int message){
		textView.setText(message);
	}
}
