/*
 * Runs on its own thread to download list text and images from a server and hand them to
 * AppState.connection. Which requests run, and in what order, depends on AppState.mode and the
 * network, locality and own-items flags. Each valid text response is stored and then passed to
 * processRows, which walks the rows in rowData and rowVectors and fetches each row's main and
 * extra images. The static arrays are only read here, apart from reset, which nulls them. Every
 * path through run, including an exception, ends by setting loadDone, clearing Connection.loading
 * and switching AppState to state 1.
 */
package unnamed;

import java.util.Vector;

public final class DataFetcher implements Runnable {
    public static int mode = 0;
    public static int counter = 0;

    /**
     * Last main image downloaded for a type 1 row, kept in a field between loop steps of
     * processRows.
     */
    private byte[] pageBytes  = null;
    /**
     * Last main image downloaded for a type 2 row.
     */
    private byte[] thumbBytes = null;

    /**
     * Each holds one response decoded as UTF-8, or an empty string when the request returned null.
     */
    private String pageText, thumbText, extraText, cardText, titleText, headText;

    /**
     * Entry 0 is sent as the category in image and sub-list requests, and entry 6 is parsed as the
     * row count in processRows.
     */
    public static String[] rowData = new String[8];
    /**
     * Ids whose images are fetched one by one in the own-items branch of run, which needs this
     * array to be non-null.
     */
    public static String[] itemIds = null;
    /**
     * Each element is a Vector whose element 0 is a Vector of strings describing one row.
     */
    public static Vector[] rowVectors = null;
    public static String[] labels = null;

    /**
     * Built fresh for each row that yields at least one image, holding one or two byte arrays.
     */
    private Vector  pendingParts;
    /**
     * Extra image for the current row, cleared at the start of every row in processRows.
     */
    private byte[] extraBytes  = null;

    // ── Threaded fetch dispatch ──────────────────────────────────────────────

    public final void run() {
        // Any exception, such as an unsupported encoding, a bad row count or a null shared array,
        // goes to the catch, which runs the same completion steps as the normal end except the
        // retry.
        try {
            String[] params;
            byte[] responseData;

            // Mode 1 with a network or a non-local setup takes this branch. The own-items branch
            // is reached only in mode 1 with no network and a local setup. A mode other than 1 or
            // 3 sends no request but still completes.
            if (AppState.mode == 1 && (AppState.hasNetwork || !AppState.isLocal)) {

                // Load header
                params = buildParams(Connection.defaultParams[0], "-1");
                // Transport 1 sends through the connection instance to serverUrl, and any other
                // value uses the static request to altServerUrl. Both call prepareRequest first.
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                pageText = "";
                // A null response leaves an empty string, which then goes through isValid like any
                // other text.
                if (responseData != null) pageText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(pageText, false, true)) {
                    // The cache flag is false only when autoLoad is on, there is no network and
                    // the setup is local. For example, autoLoad true, hasNetwork false and isLocal
                    // true give false; every other combination gives true.
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, pageText, 8);
                    processRows(2, !AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal);
                } else {
                    // An invalid response still stores an empty string under the same slot, and
                    // processRows is skipped.
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, "", 8);
                }

                // Load thumbs
                params = buildParams(Connection.defaultParams[0], "0");
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                thumbText = "";
                if (responseData != null) thumbText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(thumbText, false, true)) {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, thumbText, 7);
                    processRows(1, !AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal);
                } else {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, "", 7);
                }

            } else if (AppState.mode == 1 && AppState.hasOwnItems) {

                // Load category page
                params = buildParams("0", "0");
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                cardText = "";
                if (responseData != null) cardText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(cardText, true, true)) {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, cardText, 6);
                    processRows(0, !AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal);
                } else {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, "", 6);
                }

                // Load items sub-list
                Vector imgRows = new Vector();
                for (int i = 0; i < itemIds.length; i++) {
                    // rowData[0] must already hold the category produced by processing the
                    // category page above.
                    String[] li = {"cn", AppState.clientName, "ca", rowData[0], "in", itemIds[i],
                                   "w", AppState.screenWidth, "h", AppState.screenHeight};
                    byte[] imgData;
                    if (AppState.transport == 1) {
                        Connection conn2 = AppState.connection;
                        AppState.prepareRequest();
                        imgData = conn2.send(AppState.buildUrl(Connection.serverUrl + AppState.imagePath, li, false), "");
                    } else {
                        AppState.prepareRequest();
                        imgData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.imagePath, li, false), "");
                    }
                    imgRows.insertElementAt(imgData, i);
                }
                // With no item ids nothing is stored. The cache flag here ignores isLocal and is
                // true when autoLoad is off or a network is present.
                if (itemIds.length != 0) {
                    AppState.connection.storeRows(imgRows, !AppState.autoLoad || AppState.hasNetwork);
                }

                // Load header
                params = buildParams(rowData[0], "-1");
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                headText = "";
                if (responseData != null) headText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(headText, false, true)) {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, headText, 8);
                    processRows(2, !AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal);
                } else {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, "", 8);
                }

                // Load item thumbnails
                params = buildParams(rowData[0], "0");
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                titleText = "";
                if (responseData != null) titleText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(titleText, false, true)) {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, titleText, 7);
                    processRows(1, !AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal);
                } else {
                    AppState.connection.storeText(!AppState.autoLoad || AppState.hasNetwork || !AppState.isLocal, "", 7);
                }

            } else if (AppState.mode == 1 && !AppState.hasOwnItems) {

                // Load header
                params = buildParams(Connection.defaultParams[0], "-1");
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                pageText = "";
                if (responseData != null) pageText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(pageText, false, true)) {
                    AppState.connection.storeText(AppState.autoLoad, pageText, 8);
                    processRows(2, AppState.autoLoad);
                } else {
                    AppState.connection.storeText(AppState.autoLoad, "", 8);
                }

                // Load thumbs
                params = buildParams(Connection.defaultParams[0], "0");
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                thumbText = "";
                if (responseData != null) thumbText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(thumbText, false, true)) {
                    AppState.connection.storeText(AppState.autoLoad, thumbText, 7);
                    processRows(1, AppState.autoLoad);
                } else {
                    AppState.connection.storeText(AppState.autoLoad, "", 7);
                }

            } else if (AppState.mode == 3) {

                // Mode 3: single load with both default parameters
                params = buildParams(Connection.defaultParams[0], Connection.defaultParams[1]);
                if (AppState.transport == 1) {
                    Connection conn = AppState.connection;
                    AppState.prepareRequest();
                    responseData = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.pagePath, params, false), "");
                } else {
                    AppState.prepareRequest();
                    responseData = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.pagePath, params, false), "");
                }
                extraText = "";
                if (responseData != null) extraText = new String(responseData, "UTF-8");
                if (AppState.connection.isValid(extraText, false, true)) {
                    AppState.connection.storeText(AppState.autoLoad, extraText, 9);
                    processRows(3, AppState.autoLoad);
                } else {
                    AppState.connection.storeText(AppState.autoLoad, "", 9);
                }
            }

            // Set before the retry below, so a completed load is flagged even when a retry
            // follows.
            AppState.loadDone = true;

            // retryCount counts up from whatever it holds. Starting from 0, mode 1 gets two
            // retries: 0 becomes 1, 1 becomes 2, and at 2 no retry is made.
            if (AppState.mode == 1 && AppState.retryCount < 2) {
                AppState.retryCount++;
                Connection.retryLoad();
            }

            // Cleared only after the optional retry call, then the request state is prepared again
            // and AppState switches to state 1.
            Connection.loading = false;
            AppState.prepareRequest();
            AppState.setState(1);

        } catch (Exception ex) {
            // Same completion steps as the normal path, so a failed load still reaches state 1
            // with loading cleared.
            AppState.loadDone = true;
            Connection.loading = false;
            AppState.prepareRequest();
            AppState.setState(1);
        }
    }

    // Clears the downloaded list data
    public static void reset() {
        // After this, processRows or the own-items branch would fail on the null arrays until they
        // are filled again, and run's catch would end the load.
        itemIds   = null;
        labels    = null;
        rowData   = null;
        rowVectors = null;
    }

    // Fetches the images listed in each row and hands them to the connection
    private void processRows(int dataType, boolean cacheResult) {
        // rowData[6] must be a decimal string. A non-number throws NumberFormatException, and
        // rowVectors needs at least that many entries.
        int rowCount = Integer.parseInt(rowData[6]);

        for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
            // A row without an extra id must not hand on the previous row's extra image.
            this.extraBytes = null;
            // In each row's string vector, index 0 is the row type, 2 the main image id and 3 the
            // extra image id, with "-1" meaning none.
            Vector imageRows = (Vector) rowVectors[rowIdx].elementAt(0);
            String typeStr = (String) imageRows.elementAt(0);
            // Row types other than 1 and 2 fetch nothing.
            switch (Integer.valueOf(typeStr).intValue()) {
                case 1:
                    // A type 1 row whose main id is "-1" is skipped completely, including its
                    // extra image.
                    if (!imageRows.elementAt(2).equals("-1")) {
                        String[] li = {"cn", AppState.clientName, "ca", rowData[0],
                                       "ii", (String) imageRows.elementAt(2), "w", AppState.screenWidth, "h", AppState.screenHeight};
                        if (AppState.transport == 1) {
                            Connection conn = AppState.connection;
                            AppState.prepareRequest();
                            this.pageBytes = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.imagePath, li, false), "");
                        } else {
                            AppState.prepareRequest();
                            this.pageBytes = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.imagePath, li, false), "");
                        }
                        // The extra image uses key "ai" instead of "ii" and is requested only when
                        // its id is not "-1".
                        if (!imageRows.elementAt(3).equals("-1")) {
                            li = new String[]{"cn", AppState.clientName, "ca", rowData[0],
                                              "ai", (String) imageRows.elementAt(3), "w", AppState.screenWidth, "h", AppState.screenHeight};
                            if (AppState.transport == 1) {
                                Connection conn = AppState.connection;
                                AppState.prepareRequest();
                                this.extraBytes = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.imagePath, li, false), "");
                            } else {
                                AppState.prepareRequest();
                                this.extraBytes = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.imagePath, li, false), "");
                            }
                        }
                        // When both downloads failed or were skipped, nothing is stored for this
                        // row.
                        if (this.pageBytes == null && this.extraBytes == null) {
                            // no parts
                        } else {
                            // The main image comes first, then the extra. For example, if the main
                            // request returns null and the extra succeeds, the vector holds only
                            // the extra image.
                            this.pendingParts = new Vector();
                            if (this.pageBytes != null)   this.pendingParts.addElement(this.pageBytes);
                            if (this.extraBytes != null) this.pendingParts.addElement(this.extraBytes);
                            // Only row index 0 passes true as the third argument; every later row
                            // passes false.
                            if (rowIdx == 0) {
                                AppState.connection.storeParts(cacheResult, dataType, true, this.pendingParts);
                            } else {
                                AppState.connection.storeParts(cacheResult, dataType, false, this.pendingParts);
                            }
                        }
                    }
                    break;

                // Unlike type 1, a type 2 row always requests its main image, even when its id is
                // "-1".
                case 2:
                    String[] li2 = {"cn", AppState.clientName, "ca", rowData[0],
                                    "ii", (String) imageRows.elementAt(2), "w", AppState.screenWidth, "h", AppState.screenHeight};
                    if (AppState.transport == 1) {
                        Connection conn = AppState.connection;
                        AppState.prepareRequest();
                        this.thumbBytes = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.imagePath, li2, false), "");
                    } else {
                        AppState.prepareRequest();
                        this.thumbBytes = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.imagePath, li2, false), "");
                    }
                    if (!imageRows.elementAt(3).equals("-1")) {
                        li2 = new String[]{"cn", AppState.clientName, "ca", rowData[0],
                                           "ai", (String) imageRows.elementAt(3), "w", AppState.screenWidth, "h", AppState.screenHeight};
                        if (AppState.transport == 1) {
                            Connection conn = AppState.connection;
                            AppState.prepareRequest();
                            this.extraBytes = conn.send(AppState.buildUrl(Connection.serverUrl + AppState.imagePath, li2, false), "");
                        } else {
                            AppState.prepareRequest();
                            this.extraBytes = Connection.request(AppState.buildUrl(Connection.altServerUrl + AppState.imagePath, li2, false), "");
                        }
                    }
                    // As for type 1, a row with neither image stores nothing, and the stored list
                    // keeps main before extra.
                    if (this.thumbBytes == null && this.extraBytes == null) {
                        // no parts
                    } else {
                        this.pendingParts = new Vector();
                        if (this.thumbBytes != null) this.pendingParts.addElement(this.thumbBytes);
                        if (this.extraBytes != null) this.pendingParts.addElement(this.extraBytes);
                        if (rowIdx == 0) {
                            AppState.connection.storeParts(cacheResult, dataType, true, this.pendingParts);
                        } else {
                            AppState.connection.storeParts(cacheResult, dataType, false, this.pendingParts);
                        }
                    }
                    break;
            }
        }
    }

    // Build standard param array for a server request
    private static String[] buildParams(String category, String offset) {
        // Returns flat key/value pairs in a fixed order. Only the category and offset come from
        // the caller: buildParams("0", "0") gives "ca","0","oi","0", with the client, source, size
        // and id values filled from AppState and Connection, and a constant v value.
        return new String[]{
            "cn", AppState.clientName,
            "s",  Connection.sourceNames[0],
            "ca", category,
            "oi", offset,
            "v",  "189722",
            "w",  AppState.screenWidth,
            "h",  AppState.screenHeight,
            "ci", AppState.clientId
        };
    }
}
