/*
 * The account that the sign-in stand-ins (Facebook, VK) sign in with: a local JSON file named by
 * the system property standin.account, holding the user's id, first_name, last_name and friends
 * (each with id, first_name, last_name and installed). Without it, there is no account and every
 * sign-in is declined, as by a user who cancels.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StandInAccount {

	/** The account, or null when the run names none. */
	public static JSONObject load() {
		String path = System.getProperty("standin.account");
		if (path == null) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("unreadable account file " + path, e);
		}
	}
}
