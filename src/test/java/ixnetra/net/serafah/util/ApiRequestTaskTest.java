/*
 * Tests run ApiRequestTask directly against the rule's server: login parameters reach the server,
 * a bad password or an ended session is handled, offline requests are answered from LocalCacheDb
 * or refused, and files are uploaded. send builds a task with the parameters and files, and its
 * listener copies the response, section and first extra into the shared reply array; each test
 * polls that array, or the latest toast, with ServerRule.waitFor. Offline cases write rows into
 * the cache database first and remove the active network through the ConnectivityManager shadow.
 */
package ixnetra.net.serafah.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;


import ixnetra.net.serafah.ServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {

    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * The application context is shared by the task, the session manager and the cache database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * reply holds the listener's response, section and first extra; it stays null when the
     * listener is never called, which the logout and offline cases check.
     */
    private final String[] reply = new String[3];

    /**
     * The task runs on the thread-pool executor, so the listener fires off the test thread and the
     * tests must poll reply.
     */
    private void send(String method, String tag, LinkedHashMap<String, String> params, File[] files) {
        ApiRequestTask task = new ApiRequestTask(context, params, files, null, tag);
        // Only extras[0] is kept; it reads "0" for a server answer and "1" for a cached one in
        // these tests.
        task.listener = (response, section, extras) -> {
            reply[0] = response;
            reply[1] = section;
            reply[2] = extras[0];
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray(method, "POST"));
    }

    /**
     * These are the checklogin parameters for a user and password, together with the
     * isblackaction1 flag.
     */
    private LinkedHashMap<String, String> login(String user, String password) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("user", user);
        params.put("password", password);
        params.put("isblackaction1", "1");
        return params;
    }

    @Test
    public void parametersReachTheServerAndItsReplyTheListener() throws Exception {
        // The tag passed here comes back as the listener's section.
        send("checklogin", "checklogin", login("ali", "1234"), null);
        ServerRule.waitFor(() -> reply[0] != null);

        JSONObject json = new JSONObject(reply[0]);
        assertEquals("0", json.getString("resultCode"));
        assertEquals("1", json.getString("client_id"));
        // The token returned must be the one the server stored for client 1.
        assertEquals(rule.server.state.client("1").get("token"), json.getString("token"));
        assertEquals("checklogin", reply[1]);
        assertEquals("0", reply[2]);
    }

    @Test
    public void wrongPasswordComesBackWithTheServersMessage() throws Exception {
        send("checklogin", "checklogin", login("ali", "9999"), null);
        ServerRule.waitFor(() -> reply[0] != null);

        JSONObject json = new JSONObject(reply[0]);
        assertEquals("1", json.getString("resultCode"));
        assertEquals("اسم الدخول او كلمة السر غير صحيحة", json.getString("resultDesc"));
    }

    @Test
    public void anEndedSessionLogsOutAndSkipsTheListener() {
        // A saved login with a token the server does not hold makes the server end the session.
        SessionManager session = new SessionManager(context);
        session.saveLogin("1", "علي", "محل علي", "stale-token", "777000001");
        send("logout", "signout", new LinkedHashMap<>(), null);
        // The toast is the only sign, because the listener is skipped.
        ServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("لقد خرجت من النظام، يتوجب الدخول مرة اخرى", ShadowToast.getTextOfLatestToast());
        assertEquals("", session.getLogin("client_id"));
        // The saved client_id is cleared and the listener never ran.
        assertNull(reply[0]);
    }

    @Test
    public void offlineTheCacheAnswersAndAnUncachedTableAsksToConnect() throws Exception {
        // The rows are saved under the "getslider" name, so an offline getslider request can be
        // answered from this cache.
        LocalCacheDb cache = new LocalCacheDb(context, AppHelper.appName + "db");
        ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("id", "7");
        row.put("path", "7");
        rows.add(row);
        cache.saveRows("getslider", rows);
        cache.close();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the task treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        send("getslider", "getslider", new LinkedHashMap<>(), null);
        ServerRule.waitFor(() -> reply[0] != null);
        assertEquals("7", new JSONObject(reply[0]).getJSONArray("data").getJSONObject(0).getString("path"));
        // The first extra "1" marks an answer read from the cache.
        assertEquals("1", reply[2]);

        // reply[0] is cleared so the next assertion sees whether the second request reached the
        // listener.
        reply[0] = null;
        send("getsiteinfo", "getsiteinfo", new LinkedHashMap<>(), null);
        ServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);
        // getsiteinfo has nothing cached, so offline it only shows a toast asking to connect, and
        // the listener is not called.
        assertEquals("يجب الاتصال بالانترنت", ShadowToast.getTextOfLatestToast());
        assertNull(reply[0]);
    }

    @Test
    public void aCacheThatCannotBeReadLeavesTheAnswerToTheServer() throws Exception {
        rule.login("1");
        // This test uses a different database name from the offline test.
        LocalCacheDb cache = new LocalCacheDb(context, AppHelper.appName + "db1");
        ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("id", "9");
        row.put("place_name", "مكان قديم"); // cached before the rows carried their city
        rows.add(row);
        cache.saveRows("getplaces", rows);
        cache.close();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("cityid", "1");

        send("getplaces", "getplaces", params, null);
        // Either outcome ends the wait, so a toast failure is reported by the assertion instead of
        // a timeout.
        ServerRule.waitFor(() -> reply[0] != null || ShadowToast.getLatestToast() != null);
        // No toast appears, so the unusable cached row did not block the request.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("0", new JSONObject(reply[0]).getString("resultCode"));
        // The answer came from the server, as extras[0] "0" shows.
        assertEquals("0", reply[2]);
    }

    @Test
    public void filesAreUploaded() throws Exception {
        // One binary file and one text file with a CRLF line ending check that bytes arrive
        // unchanged.
        File file = File.createTempFile("photo", ".jpg"), note = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        Files.write(note.toPath(), "سطر\r\n".getBytes("UTF-8"));
        // The server's image count is recorded first so that each upload adds exactly one entry.
        int before = rule.server.state.images.size();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", "1");
        send("getslider", "getslider", params, new File[]{file, note});
        ServerRule.waitFor(() -> reply[0] != null);

        // Two files sent make two new entries.
        assertEquals(before + 2, rule.server.state.images.size());
        // Each file's exact bytes must match some stored image, so the CRLF text file must survive
        // the upload byte for byte.
        for (byte[] sent : new byte[][]{{1, 2, 3, 4, 5}, Files.readAllBytes(note.toPath())}) {
            boolean found = rule.server.state.images.values().stream().anyMatch(image -> java.util.Arrays.equals(sent, image.bytes()));
            assertTrue(found);
        }
    }
}
