/*
 * Plain stand-in for the outside ad SDK's connection. It is not the SDK: it fetches over HTTP from
 * the server that the system property "ads.server" names (a local default, see README), keeps the
 * texts and image parts that DataFetcher hands it, and reads a page of its own small line format
 * into DataFetcher's list data:
 *
 *   AD1                                   first line, checked by isValid
 *   d <rowData 0>|<rowData 1>|...          up to 8 fields; field 6 is the row count
 *   r <type>|<label>|<image id>|<extra id> one line a row, "-1" for no id
 *   i <item id>|<item id>|...              item ids (isValid asks for them when told to)
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public final class Connection {
	public static String serverUrl = System.getProperty("ads.server", "http://localhost:8000");
	public static String altServerUrl = System.getProperty("ads.altServer", serverUrl);
	/** Default category and offset of a page request. */
	public static String[] defaultParams = { "1", "1" };
	public static String[] sourceNames = { "game" };
	public static boolean loading;

	/** Texts by slot (6 to 9), image parts by data type (0 to 3), item images. */
	final String[] texts = new String[10];
	final Vector[] parts = new Vector[4];
	Vector rows;

	/** Fetches url over HTTP; null when the server can't be reached or does not answer 200. */
	public static byte[] request(String url, String body) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setConnectTimeout(2000);
			http.setReadTimeout(5000);
			InputStream in = http.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] send(String url, String body) {
		return request(url, body);
	}

	/** True for a page of this stand-in's format; with withItems, it must list item ids. */
	public boolean isValid(String text, boolean withItems, boolean unused) {
		return text.startsWith("AD1\n") && (!withItems || text.indexOf("\ni ") >= 0);
	}

	/** Keeps text in its slot and reads a non-empty page into DataFetcher's list data. */
	public void storeText(boolean cache, String text, int slot) {
		texts[slot] = text;
		if (text.length() == 0) {
			return;
		}
		Vector rowLines = new Vector();
		String[] lines = text.split("\n");
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("d ")) {
				String[] fields = line.substring(2).split("\\|", -1);
				DataFetcher.rowData = new String[8];
				System.arraycopy(fields, 0, DataFetcher.rowData, 0, Math.min(8, fields.length));
			} else if (line.startsWith("r ")) {
				rowLines.addElement(line.substring(2).split("\\|", -1));
			} else if (line.startsWith("i ")) {
				DataFetcher.itemIds = line.substring(2).split("\\|", -1);
			}
		}
		DataFetcher.rowVectors = new Vector[rowLines.size()];
		DataFetcher.labels = new String[rowLines.size()];
		for (int i = 0; i < rowLines.size(); i++) {
			String[] fields = (String[]) rowLines.elementAt(i);
			Vector row = new Vector();
			for (int j = 0; j < fields.length; j++) {
				row.addElement(fields[j]);
			}
			DataFetcher.rowVectors[i] = new Vector();
			DataFetcher.rowVectors[i].addElement(row);
			DataFetcher.labels[i] = fields.length > 1 ? fields[1] : "";
		}
	}

	/** Keeps the image parts of one row; the first row of a pass starts the type's list anew. */
	public void storeParts(boolean cache, int dataType, boolean first, Vector newParts) {
		if (first || parts[dataType] == null) {
			parts[dataType] = new Vector();
		}
		for (int i = 0; i < newParts.size(); i++) {
			parts[dataType].addElement(newParts.elementAt(i));
		}
	}

	/** Keeps the item images, one entry an item id (null where none came). */
	public void storeRows(Vector itemImages, boolean cache) {
		rows = itemImages;
	}

	/** Starts a fetch run. */
	public static void retryLoad() {
		loading = true;
		new Thread(new DataFetcher()).start();
	}
}
