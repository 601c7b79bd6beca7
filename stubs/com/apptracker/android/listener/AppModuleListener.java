/* Stand-in for Leadbolt AppTracker's module listener: the callbacks AppTracker reports for a location. */
package com.apptracker.android.listener;

public interface AppModuleListener {
	void onModuleLoaded(String location);

	void onModuleFailed(String location, String error, boolean isOnline);

	void onModuleClosed(String location);

	void onModuleClicked(String location);

	void onModuleCached(String location);

	void onMediaFinished(boolean viewCompleted);
}
