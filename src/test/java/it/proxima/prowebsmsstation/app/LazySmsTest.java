/*
 * Tests LazySmsWorker, run through WorkManager, which fetches messages queued on the server,
 * stores each one as an item with an answer, and sends it as an SMS. runWorker enqueues a one-time
 * request and polls its WorkInfo, idling the main looper, until the work has finished or has gone
 * back to the queue after an attempt. Firing a message's sent report checks the local status, the
 * updateLazySms post, and that a failed send is handed out again on the next run while a sent one
 * is not. A stopped server makes the worker ask for a retry.
 */
package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/** The lazy SMS cycle, run by WorkManager, and the sent reports of its messages. */
public class LazySmsTest extends AppTestBase {

    /** Runs the worker through WorkManager and returns its state once it has run. */
    private WorkInfo runWorker() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(LazySmsWorker.class);
        WorkManager.getInstance(app()).enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        // A retry leaves the work ENQUEUED rather than finished, so a run attempt count above zero
        // also ends the wait.
        waitFor("the worker", () -> {
            try {
                // get blocks on the future; its checked exceptions become an AssertionError
                // because the supplier cannot throw them.
                info[0] = WorkManager.getInstance(app()).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return info[0].getState().isFinished()
                    || (info[0].getState() == WorkInfo.State.ENQUEUED && info[0].getRunAttemptCount() > 0);
        });
        return info[0];
    }

    private List<SMSItem> items() {
        List<SMSItem> items = new ArrayList<>(db.getSMSItemsList());
        // getSMSItemsList can hold a null entry, as IncomingSmsTest shows; remove drops the first
        // null so that sizes count real items only.
        items.remove(null);
        return items;
    }

    @Test
    public void queuedMessagesAreStoredAndSent() throws Exception {
        // queue returns the server id under which the message is handed out.
        String first = server.queue("+39601", "Avviso lettura", "Inviare la lettura del contatore", "501");
        String second = server.queue("+39602", "Avviso scadenza", "La bolletta scade domani", "502");

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());

        List<SMSItem> items = items();
        assertEquals(2, items.size());
        // Items come back in reverse order of queueing, so the second message is at index 0.
        String[][] expected = {{second, "+39602", "Avviso scadenza", "502"}, {first, "+39601", "Avviso lettura", "501"}};
        for (int i = 0; i < 2; i++) {
            SMSItem item = items.get(i);
            assertEquals(expected[i][0], item.getIdSmsItemPB());
            assertEquals(expected[i][1], item.getSenderNumber());
            assertEquals(expected[i][2], item.getSenderMessage());
            assertEquals(expected[i][3], item.getUtPosiz());
            // Items and answers from the lazy cycle carry the (CicloSMS) prefix on their statuses.
            assertEquals("(CicloSMS) Scaricato", item.getStatus());
            SMSAnswer answer = db.getSmsAnswer(Long.parseLong(item.getIdSmsAnswer()));
            assertEquals("(CicloSMS) Invio in corso", answer.getStatus());
            assertEquals(item.getIdSmsItem(), answer.getIdSmsItem());
            // The answer takes the server id of the queued message itself.
            assertEquals(item.getIdSmsItemPB(), answer.getIdSmsAnswerPB());
            assertEquals(item.getDateTime(), answer.getDateTime());
        }
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+39602", last.getDestinationAddress());
        assertEquals("La bolletta scade domani", last.getText());
        assertNotNull(last.getSentIntent());
        assertNotNull(last.getDeliveryIntent());
    }

    @Test
    public void sentReportMarksTheMessageSentSoTheNextRunHasNothing() throws Exception {
        String queued = server.queue("+39601", "Avviso", "Inviare la lettura", "501");
        runWorker();
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        SMSItem item = items().get(0);

        // The status texts, in the same order as SEND_FAILURES.
        String[] statuses = {"Errore Generico", "Nessun Servizio", "Errore PDU", "Errore Radio Off"};
        // Each failure code fired on the same sent intent rewrites the status, so only the latest
        // code shows.
        for (int i = 0; i < SEND_FAILURES.length; i++) {
            fire(sent, SEND_FAILURES[i]);
            assertEquals("(CicloSMS) " + statuses[i], db.getSmsAnswer(Long.parseLong(item.getIdSmsAnswer())).getStatus());
        }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        // After the failures the server hands the message out again, so the next run adds a second
        // item.
        assertEquals("a failed send is handed out again", 2, items().size());

        fire(sent, Activity.RESULT_OK);
        assertEquals("(CicloSMS) Inviato", db.getSmsAnswer(Long.parseLong(item.getIdSmsAnswer())).getStatus());
        // The report goes through updateLazySms, not updateAnswer, and carries the queued id and
        // the value that was stored as utposiz.
        waitFor("updateLazySms", () -> server.requests("updateLazySms").size() == 1);
        Map<String, String> report = server.requests("updateLazySms").get(0);
        assertEquals(queued, report.get("idsmsanswerpb"));
        assertEquals("501", report.get("iuteid"));
        assertTrue(server.requests("updateAnswer").isEmpty());

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        // With the message marked as sent, this run adds nothing.
        assertEquals(2, items().size());
    }

    @Test
    public void unreachableServerMeansRetry() throws Exception {
        // With the server stopped the worker asks for a retry, so the work is ENQUEUED after one
        // attempt and nothing is stored.
        server.stop();
        WorkInfo info = runWorker();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertTrue(items().isEmpty());
    }
}
