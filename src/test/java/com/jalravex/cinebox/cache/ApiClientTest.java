/*
 * Checks how the network layer reports failures, against a BoxStandIn started on the loopback
 * address before each test. Each test drives one failure through both the low-level NetConnect
 * calls and the ApiClient fetches built on them: an HTTP 404, a refused connection, a body that is
 * not JSON, and the offline flag on NetworkMonitor. The static NetworkMonitor.currentNetwork is
 * reset before and after every test, so one test's offline state never reaches another.
 */
package com.jalravex.cinebox.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalravex.cinebox.BoxStandIn;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.net.NetConnect;
import com.jalravex.cinebox.net.NetworkMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String BOX = "http://127.0.0.1:9981/";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Directory whose entry count tempFiles reports; a rejected description fetch must leave
     * nothing in it.
     */
    private final File temp = new File(context.getCacheDir(), "temp");

    @Before
    public void setUp() throws Exception {
        BoxStandIn.on("127.0.0.1");
        // Zero is the state in which requests go out, as offlineRequestsAreNotSent shows by
        // switching back to it.
        NetworkMonitor.currentNetwork = 0;
    }

    @After
    public void tearDown() {
        NetworkMonitor.currentNetwork = 0;
    }

    private int tempFiles() {
        String[] names = temp.list();
        // File.list returns null when the directory was never created, which counts as zero files.
        return names == null ? 0 : names.length;
    }

    @Test
    public void notFoundIsAFailure() {
        File dest = new File(context.getCacheDir(), "missing");
        assertEquals(404, NetConnect.request(BOX + "missing.json", new ApiCache.ResultParser(new NetConnect.RequestResult())));
        assertFalse(NetConnect.download(BOX + "missing.json", dest.getPath()));
        assertFalse(dest.exists());
        // The 404 shows up as a status code from request, as false from download with no file left
        // behind, and as null from the list fetch.
        assertNull(ApiClient.fetchProgramList(context, "127.0.0.1", "no_such_list", new java.util.ArrayList<>()));
    }

    @Test
    public void refusedConnectionIsAFailure() {
        NetConnect.RequestResult result = new NetConnect.RequestResult();
        assertFalse(ApiClient.checkAccess("127.0.0.9", result));
        assertNull(result.payload);
        assertFalse(NetConnect.download("http://127.0.0.9:9981/check_main", new File(context.getCacheDir(), "x").getPath()));
        assertNull(ApiClient.fetchMainList(context, "127.0.0.9", new java.util.ArrayList<>()));
    }

    @Test
    public void bodyThatIsNotJsonIsAFailure() {
        MediaItem item = new MediaItem();
        assertNull(ApiClient.fetchDescFile(context, BOX + "caption/bunny.srt", item));
        assertEquals(0, tempFiles());
        // A failed parse leaves the item untouched.
        assertNull(item.subject);
        NetConnect.RequestResult result = new NetConnect.RequestResult();
        assertTrue(NetConnect.request(BOX + "caption/bunny.srt", new ApiCache.ResultParser(result)) >= 400);
        assertNull(result.payload);
    }

    @Test
    public void offlineRequestsAreNotSent() {
        NetworkMonitor.currentNetwork = NetworkMonitor.NETWORK_W_NONE;
        NetConnect.RequestResult result = new NetConnect.RequestResult();
        assertFalse(ApiClient.checkAccess("127.0.0.1", result));
        assertNull(result.payload);
        NetworkMonitor.currentNetwork = 0;
        assertTrue(ApiClient.checkAccess("127.0.0.1", result));
        assertEquals(1234, result.payload);
    }
}
