/* Stand-in for the NativeX SDK's session listener, told whether a session was created and its id. */
package com.nativex.monetization.listeners;

public interface SessionListener {

	void onSessionCreated(boolean success, String sessionId);
}
