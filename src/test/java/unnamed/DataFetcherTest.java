/*
 * Drives DataFetcher.run on the test thread against a local HTTP server serving the stub page and
 * image files, then checks the request URIs it sent and what it stored in AppState.connection.
 * setUp gives each test a fresh server and connection and resets the static AppState fields.
 * tearDown stops the server and restores the network defaults, because this state is static and
 * shared between tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DataFetcher's runs against the ad server stand-in. */
public class DataFetcherTest
{
    private AdServer server;
    private String page;
    private byte[] image;

    @Before
    public void setUp() throws Exception
    {
        // Creating AdServer points Connection.serverUrl and altServerUrl at its free port, so it
        // must come before any run; stop later points them at port 1.
        server = new AdServer();
        page = new String(Files.readAllBytes(Paths.get("stubs/adserver/page")), "UTF-8");
        image = Files.readAllBytes(Paths.get("stubs/adserver/image"));
        AppState.connection = new Connection();
        AppState.state = 0;
        AppState.retryCount = 2;
        // rowData gets a fresh 8-slot array because storeText replaces it only when a page has a d
        // line.
        DataFetcher.rowData = new String[8];
        defaults();
    }

    @After
    public void tearDown()
    {
        server.stop();
        defaults();
    }

    private static void defaults()
    {
        AppState.transport = 1;
        AppState.hasNetwork = true;
        AppState.isLocal = false;
        AppState.hasOwnItems = false;
    }

    private String text(int slot)
    {
        return AppState.connection.texts[slot];
    }

    private void run(int mode)
    {
        AppState.mode = mode;
        // run is called directly rather than on a thread, so the asserts below see its finished
        // state.
        new DataFetcher().run();
        assertEquals(1, AppState.state);
        assertTrue(AppState.loadDone);
        assertFalse(Connection.loading);
    }

    @Test
    public void modeOneAndModeThreeFetchPagesAndImages()
    {
        run(1);
        assertEquals("/page?cn=client&s=game&ca=1&oi=-1&v=189722&w=240&h=320&ci=0", server.requests.get(0));
        assertEquals(page, text(8));
        assertEquals(page, text(7));
        assertEquals("Nut Bank", DataFetcher.labels[1]);
        assertEquals("each pass asks for row 0's image and extra and row 1's image", 2, server.count("/image?cn=client&ca=1&ii=11&w=240&h=320"));
        assertEquals(2, server.count("ai=12"));
        assertEquals(2, server.count("ii=21"));
        assertArrayEquals(image, (byte[]) AppState.connection.parts[2].elementAt(0));
        assertEquals("row 1 has no extra image", 3, AppState.connection.parts[2].size());
        assertArrayEquals(image, (byte[]) AppState.connection.parts[1].elementAt(0));

        // Resetting state to 0 lets the second run be checked for setting it to 1 again.
        AppState.state = 0;
        run(3);
        // The mode-3 page request differs from the mode-1 one by oi=1 instead of oi=-1, and
        // exactly one such request is expected.
        assertEquals(1, server.count("/page?cn=client&s=game&ca=1&oi=1&"));
        assertEquals(page, text(9));
        assertArrayEquals(image, (byte[]) AppState.connection.parts[3].elementAt(0));
    }

    @Test
    public void localModesLoadTheCategoryAndItemsOrTheDefaultPages()
    {
        AppState.hasNetwork = false;
        AppState.isLocal = true;
        AppState.hasOwnItems = true;
        AppState.transport = 0;
        run(1);
        assertTrue(server.requests.get(0).startsWith("/page?cn=client&s=game&ca=0&oi=0&"));
        assertEquals(page, text(6));
        assertEquals(1, server.count("in=31"));
        assertEquals(1, server.count("in=32"));
        assertEquals(2, AppState.connection.rows.size());
        assertArrayEquals(image, (byte[]) AppState.connection.rows.elementAt(1));
        assertEquals("the header comes from the stored category", 1, server.count("ca=1&oi=-1"));
        assertEquals(page, text(8));
        assertEquals(page, text(7));

        // A fresh connection and a cleared request log keep the second run's counts and texts
        // apart from the first run's.
        AppState.hasOwnItems = false;
        AppState.connection = new Connection();
        server.requests.clear();
        run(1);
        assertEquals(0, server.count("ca=0"));
        assertEquals(1, server.count("ca=1&oi=-1"));
        assertEquals(1, server.count("ca=1&oi=0"));
        assertEquals(page, text(7));
        assertEquals(null, AppState.connection.texts[6]);
    }

    @Test
    public void invalidOrMissingRepliesStoreEmptyTexts()
    {
        server.page = "<html>not an ad</html>";
        run(1);
        assertEquals("", text(8));
        assertEquals("", text(7));
        assertEquals(0, server.count("/image"));

        // Stopping the server points both URLs at port 1, so request gets no answer and returns
        // null, and the mode-3 text slot is expected to be empty.
        server.stop();
        AppState.state = 0;
        run(3);
        assertEquals("no server", "", text(9));
    }

    @Test
    public void modeOneRetriesTwiceThenStops() throws Exception
    {
        AppState.retryCount = 0;
        run(1);
        // The retries happen in the background, so the test polls for up to five seconds for six
        // page requests and then waits 300 ms more, long enough for any further run to show up in
        // the count.
        long end = System.currentTimeMillis() + 5000;
        while(server.count("/page") < 6 && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals(2, AppState.retryCount);
        assertEquals("three runs of two pages", 6, server.count("/page"));
    }

    @Test
    public void runAfterResetEndsThroughItsCatch()
    {
        // With DataFetcher reset and a page holding only a d line, the run is expected to end
        // through its catch after one request, fetching no items and starting no retry.
        DataFetcher.reset();
        AppState.loadDone = false;
        AppState.hasNetwork = false;
        AppState.isLocal = true;
        AppState.hasOwnItems = true;
        AppState.retryCount = 0;
        server.page = "AD1\nd 1|-|-|-|-|-|0|-\n";
        run(1);
        assertEquals("the run stopped before the items and the retry", 1, server.requests.size());
        assertEquals(0, AppState.retryCount);
    }
}
