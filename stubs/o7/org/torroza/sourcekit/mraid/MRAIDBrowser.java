/*
 * Stand-in for MRAID SourceKit's built-in browser settings: the flag whether the browser may hand
 * downloads to the download manager. Links open in the system browser here.
 */
package o7.org.torroza.sourcekit.mraid;

public class MRAIDBrowser {

	public static boolean a = true;
}
