/*
 * Plain stand-in for the outside ad and licence SDK. It is not the SDK: the licence check always
 * refuses; an ad or the exit fetches through the project's DataFetcher (see Connection) and answers
 * 0. Only the members the game calls are here.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppState {
	// Settings that DataFetcher reads; plain defaults.
	public static int mode = 1;
	public static int transport = 1;
	public static boolean hasNetwork = true;
	public static boolean isLocal = false;
	public static boolean hasOwnItems = false;
	public static boolean autoLoad = false;
	public static String pagePath = "/page";
	public static String imagePath = "/image";
	public static String clientName = "client";
	public static String clientId = "0";
	public static String screenWidth = "240";
	public static String screenHeight = "320";
	public static Connection connection = new Connection();

	// State that DataFetcher sets.
	public static boolean loadDone;
	public static int retryCount;
	public static int state;

	private AppState() {
	}

	/** The licence check of this stand-in always refuses. */
	public static byte verifyLicense(MIDlet midlet) {
		return -1;
	}

	/** Starts a mode-1 fetch and answers 0. */
	public static int showAd() {
		mode = 1;
		Connection.retryLoad();
		return 0;
	}

	/** Runs a mode-3 fetch and answers 0. */
	public static int exitApp() {
		mode = 3;
		Connection.loading = true;
		new DataFetcher().run();
		return 0;
	}

	/** Frees what the last request left before the next one. */
	public static void prepareRequest() {
		System.gc();
	}

	public static void setState(int newState) {
		state = newState;
	}

	/** Appends the key/value pairs of params to base as a query string. */
	public static String buildUrl(String base, String[] params, boolean flag) {
		StringBuffer url = new StringBuffer(base);
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(params[i + 1]);
		}
		return url.toString();
	}
}
