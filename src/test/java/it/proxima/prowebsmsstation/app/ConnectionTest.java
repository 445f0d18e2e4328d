/*
 * Exercises Connection against the local test server. Each test builds a request with a fixed
 * parameter map and broadcast action, calls go, then idles the main looper until a local broadcast
 * arrives or the timeout ends. A receiver registered on LocalBroadcastManager appends each intent
 * it hears to a shared list, so the tests check the first intent heard. The cases are a successful
 * post, a server error, a refused redirect with a progress dialog, no network, and cancelled
 * requests.
 */
package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The two-step request and its local broadcasts. */
public class ConnectionTest extends AppTestBase {

    /**
     * Filled on the main looper by the receivers registered in listen and polled through waitFor;
     * JUnit builds a new test instance for each test, so the list starts empty.
     */
    private final List<Intent> heard = new ArrayList<>();

    private void listen(String action) {
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
    }

    private Connection connection(String path) {
        return connection(path, app(), false);
    }

    /**
     * The action parameter makes the server record the post under registerAnswerToDb, and the
     * broadcast action links the result to the receiver that listen registered.
     */
    private Connection connection(String path, Context context, boolean needProgressIndicator) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "registerAnswerToDb");
        params.put("utposiz", "42");
        return new Connection(params, path, context, "it.proxima.test.answer", needProgressIndicator);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void goPostsToTheRedirectedServerAndBroadcastsTheResult() throws Exception {
        listen("it.proxima.test.answer");
        // go returns at once; Volley delivers the answer on the main looper, which waitFor idles.
        connection("SMSStationControl.php").go();
        waitFor("the broadcast", () -> !heard.isEmpty());

        Intent done = heard.get(0);
        assertEquals("success", done.getStringExtra("result"));
        assertEquals("1", new JSONObject(done.getStringExtra("response")).getString("idsmsanswerpb"));
        Map<String, String> sent = server.requests("registerAnswerToDb").get(0);
        assertEquals("42", sent.get("utposiz"));
        // The test never puts datetime into the map, yet the server received it and the broadcast
        // carries back the same params, so Connection adds it; 16 characters fits "dd-MM-yyyy
        // HH:mm".
        assertEquals(((Map<String, String>) done.getSerializableExtra("params")).get("datetime"), sent.get("datetime"));
        assertEquals(16, sent.get("datetime").length());
    }

    @Test
    public void serverErrorIsBroadcastAsVolleyError() throws Exception {
        listen("it.proxima.test.answer");
        // The server has no missing.php, so the error path runs and the result is volleyerror.
        connection("missing.php").go();
        waitFor("the broadcast", () -> !heard.isEmpty());
        assertEquals("volleyerror", heard.get(0).getStringExtra("result"));
    }

    @Test
    public void refusedRedirectClosesTheDialogAndAnswersTheCaller() throws Exception {
        // With the first step refused, the second step never happens, so no registerAnswerToDb
        // post reaches the server.
        server.refuseRedirect();
        listen("it.proxima.test.answer");
        // needProgressIndicator with an activity context makes go show a dialog, which must also
        // close when the request fails.
        Connection refused = connection("SMSStationControl.php", Robolectric.buildActivity(Activity.class).setup().get(), true);
        refused.setDialogString("Attendere...");
        refused.go();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor("the broadcast", () -> !heard.isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals("volleyerror", heard.get(0).getStringExtra("result"));
        assertTrue(server.requests("registerAnswerToDb").isEmpty());
    }

    @Test
    public void withoutNetworkTheOfflineNoticeGoesOut() throws Exception {
        // Without an active network Helper.isInternetAvailable is false, so go sends the
        // notavailable broadcast and an offline toast instead of a request.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        listen("it.proxima.prowebmobile.connection.notavailable");
        connection("SMSStationControl.php").go();
        // A single idle is enough because no network request is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("offline"));
        assertTrue(server.requests("registerAnswerToDb").isEmpty());
    }

    @Test
    public void haltedRequestsNeverAnswer() throws Exception {
        listen("it.proxima.test.answer");
        Connection tagged = connection("SMSStationControl.php");
        tagged.setRequestTag("lazy");
        tagged.go();
        Connection generic = connection("SMSStationControl.php");
        generic.go();
        // haltByTag works on the one shared queue, so a fresh Connection can cancel a request made
        // by another; haltAll then handles the untagged one.
        new Connection().haltByTag("lazy");
        generic.haltAll();
        // There is no condition to wait for, so the looper is idled for about half a second to
        // give any answer time to arrive.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(heard.isEmpty());
        assertTrue(server.requests("registerAnswerToDb").isEmpty());
    }
}
