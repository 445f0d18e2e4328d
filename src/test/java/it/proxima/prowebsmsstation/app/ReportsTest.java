/*
 * Fires the sent and delivery PendingIntents of a reply the way the radio would, then checks the
 * answer's local status and its updateAnswer post to the server. assertReported waits for the n-th
 * post and compares its id, status and code with the answer. One test fills an SMS content
 * provider and the local tables with rows dated four days back, sets auto-removal to three days,
 * and checks that a successful send deletes just the old rows.
 */
package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.SmsStoreStub;

/** Sent reports with auto-removal, and delivery reports, fired as the radio fires the reply's intents. */
public class ReportsTest extends AppTestBase {

    /**
     * Reloads the item to get its current answer id, then reads the answer again, so status
     * changes made by the receivers are seen.
     */
    private SMSAnswer answerOf(SMSItem item) {
        return db.getSmsAnswer(Long.parseLong(db.getSmsItem(Long.parseLong(item.getIdSmsItem())).getIdSmsAnswer()));
    }

    /** Waits for the count-th updateAnswer post and checks what it carried. */
    private void assertReported(int count, SMSAnswer answer, String status) throws Exception {
        // count is the total number of posts expected so far, so each call waits for one more.
        waitFor("updateAnswer " + count, () -> server.requests("updateAnswer").size() == count);
        Map<String, String> sent = server.requests("updateAnswer").get(count - 1);
        assertEquals(answer.getIdSmsAnswerPB(), sent.get("idsmsanswerpb"));
        assertEquals(status, sent.get("status"));
        assertEquals(answer.getUtPosiz(), sent.get("utposiz"));
    }

    @Test
    public void sentReportMarksTheAnswerAndReportsIt() throws Exception {
        SMSItem item = register("+39444", "77:1500");
        // RESULT_OK on the sent intent gives status Inviato.
        fire(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        assertEquals("Inviato", answerOf(item).getStatus());
        assertReported(1, answerOf(item), "Inviato");
    }

    @Test
    public void everySendFailureIsReportedAsError() throws Exception {
        SMSItem item = register("+39444", "77:1500");
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        for (int i = 0; i < SEND_FAILURES.length; i++) {
            SMSAnswer answer = answerOf(item);
            // The status is reset each round so that every failure code is checked starting from
            // "Invio in corso".
            answer.setStatus("Invio in corso");
            db.updateSmsAnswer(answer);
            fire(sent, SEND_FAILURES[i]);
            // Every failure code maps to the single status error, while the lazy cycle gives each
            // code its own status.
            assertEquals("error", answerOf(item).getStatus());
            assertReported(i + 1, answer, "error");
        }
    }

    @Test
    public void autoRemovalDeletesOnlyWhatIsOlderThanTheSetDays() throws Exception {
        Robolectric.setupContentProvider(SmsStoreStub.class, "sms");
        Uri store = Uri.parse("content://sms");
        long now = System.currentTimeMillis();
        // Four days back is past the three-day limit set below; now is inside it.
        long old = now - TimeUnit.DAYS.toMillis(4);
        for (long date : new long[] {old, now}) {
            ContentValues row = new ContentValues();
            row.put("address", "+39444");
            row.put("date", date);
            row.put("body", "77:1500");
            app().getContentResolver().insert(store, row);
        }
        // Local rows are dated in the same text pattern the app stores, so they count as old by
        // the same measure.
        String oldDate = Helper.getDate(old, "dd-MM-yyyy HH:mm");
        long oldAnswer = db.addSmsAnswer(new SMSAnswer(null, "9", "+39444", "vecchia", "Inviato", null, "77", oldDate));
        long oldItem = db.addSmsItem(new SMSItem(null, "8", "+39444", "77:1400", "success", "1400", String.valueOf(oldAnswer), "77", oldDate));
        // One whose registration never got through: it has no answer.
        long unanswered = db.addSmsItem(new SMSItem(null, null, "+39444", "77:1450", "received", "1450", null, "77", oldDate));
        Pref pref = new Pref(app());
        pref.autorimozioneSMS(true);
        pref.setAutorimozioneDays(3);

        SMSItem recent = register("+39444", "77:1500");
        // The successful sent report is what starts the removal.
        fire(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);

        Cursor left = app().getContentResolver().query(store, new String[] {"date"}, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        // Only the row dated now is left in the store.
        assertEquals(now, left.getLong(0));
        left.close();
        assertNull(db.getSmsItem(oldItem));
        // An item without an answer is removed as well, along with the old answered one.
        assertNull(db.getSmsItem(unanswered));
        assertNull(db.getSmsAnswer(oldAnswer));
        assertNotNull(answerOf(recent));
    }

    @Test
    public void deliveryReportMarksTheAnswerAndReportsIt() throws Exception {
        SMSItem item = register("+39444", "77:1500");
        ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // RESULT_OK on the delivery intent gives Consegnato and RESULT_CANCELED gives "Non
        // consegnato"; each is posted in turn.
        fire(reply.getDeliveryIntent(), Activity.RESULT_OK);
        assertEquals("Consegnato", answerOf(item).getStatus());
        assertReported(1, answerOf(item), "Consegnato");

        fire(reply.getDeliveryIntent(), Activity.RESULT_CANCELED);
        assertEquals("Non consegnato", answerOf(item).getStatus());
        assertReported(2, answerOf(item), "Non consegnato");
    }
}
