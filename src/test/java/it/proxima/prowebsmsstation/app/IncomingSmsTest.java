/*
 * Delivers SMS_DELIVER broadcasts with real PDUs and checks how they are handled. With listening
 * on, a text of the form code:reading is stored as an item with status received and passed to
 * SMSReceivedService; any other text gets an error reply; with listening off nothing happens. The
 * other tests run the service against the test server and check the reading's registration, the
 * reply SMS and the stored answer. They cover a lower reading, a reading above the average and two
 * readings that arrive together.
 */
package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/** An incoming SMS, and its reading registered on the server and answered. */
public class IncomingSmsTest extends AppTestBase {

    @Test
    public void wellFormedSmsIsStoredAndHandedToTheService() {
        // Without startListening the receiver stores nothing, as
        // nothingIsStoredWhileTheServiceIsOff shows.
        new Pref(app()).startListening();
        // The text is split at the colon into code 1234 and reading 5678.
        deliverSms("+393331234567", "1234:5678");

        // When nothing is stored, the list still has an entry at index 0 that is null, which the
        // later tests rely on.
        SMSItem item = db.getSMSItemsList().get(0);
        assertEquals("+393331234567", item.getSenderNumber());
        assertEquals("1234", item.getUtPosiz());
        assertEquals("5678", item.getLetturaRilevata());
        assertEquals("1234:5678", item.getSenderMessage());
        assertEquals("received", item.getStatus());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SMSReceivedService.class.getName(), started.getComponent().getClassName());
        // The service looks up the stored item by the local id passed in the idsmsitem extra.
        assertEquals(Long.parseLong(item.getIdSmsItem()), started.getLongExtra("idsmsitem", 0));
    }

    @Test
    public void malformedSmsGetsTheErrorReplyAndOthersAreLeftAlone() {
        new Pref(app()).startListening();
        // A space instead of the colon is malformed, so the reply asks for the
        // 'codiceutente:autolettura' format.
        deliverSms("+39111", "12 345");
        ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+39111", reply.getDestinationAddress());
        assertTrue(reply.getText().contains("'codiceutente:autolettura'"));

        deliverSms("+39222", "ciao 1:2");
        deliverSms("+39111", "1:2:3");
        // The last reply still going to +39111 shows that +39222 got none; none of the three texts
        // is stored.
        assertEquals("+39111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertNull(db.getSMSItemsList().get(0));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void nothingIsStoredWhileTheServiceIsOff() {
        deliverSms("+39111", "10:100");
        assertNull(db.getSMSItemsList().get(0));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    private String lastReply() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    @Test
    public void readingIsRegisteredAnsweredAndTheAnswerStored() throws Exception {
        // register runs the service and waits until the answer has its own server id.
        SMSItem item = register("+39444", "77:1500");

        // Code, reading, sender and the full text go to the server as separate parameters.
        Map<String, String> sent = server.requests("registerAutoLetturaFromSms").get(0);
        assertEquals("77", sent.get("utposiz"));
        assertEquals("1500", sent.get("newlettura"));
        assertEquals("+39444", sent.get("sendernumber"));
        assertEquals("77:1500", sent.get("sendermessage"));
        assertEquals("success", item.getStatus());
        // The server gives ids in order: 1 for the reading here, then 2 for the answer below.
        assertEquals("1", item.getIdSmsItemPB());

        ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+39444", reply.getDestinationAddress());
        assertEquals("Gentile utente, abbiamo registrato con successo la seguente lettura: 1500", reply.getText());

        SMSAnswer answer = db.getSmsAnswer(Long.parseLong(item.getIdSmsAnswer()));
        // The answer keeps status "Invio in corso" until a report changes it, as ReportsTest
        // shows.
        assertEquals("Invio in corso", answer.getStatus());
        assertEquals(reply.getText(), answer.getSentBody());
        assertEquals(item.getIdSmsItem(), answer.getIdSmsItem());
        Map<String, String> registered = server.requests("registerAnswerToDb").get(0);
        assertEquals("+39444", registered.get("senttonumber"));
        assertEquals(reply.getText(), registered.get("message"));
        assertEquals("1", registered.get("idsmsitempb"));
        assertEquals("2", answer.getIdSmsAnswerPB());
    }

    @Test
    public void lowerAndOutOfRangeReadingsGetTheirOwnReplies() throws Exception {
        register("+39555", "8:100");
        // For code 8, 90 is below the earlier 100, so the status is wronglettura and the reply
        // names the rejected value.
        SMSItem lower = register("+39555", "8:90");
        assertEquals("wronglettura", lower.getStatus());
        assertEquals("Gentile utente, abbiamo registrato la seguente lettura non valida perche inferiore alla precedente: 90", lastReply());

        register("+39555", "8:110");
        // The step from 110 to 200 is 90, above the average of 10 that appears in the reply, so
        // the status is letturafuorimedia.
        SMSItem high = register("+39555", "8:200");
        assertEquals("letturafuorimedia", high.getStatus());
        // Too long for one SMS: it goes in parts, reported once, with the last.
        ShadowSmsManager.TextMultipartParams reply = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The parts joined back together must equal the body stored for the answer.
        String text = String.join("", reply.getParts());
        assertTrue(text, text.startsWith("Il consumo rilevato (90) supera il valore medio previsto (10)"));
        assertEquals(db.getSmsAnswer(Long.parseLong(high.getIdSmsAnswer())).getSentBody(), text);
        int last = reply.getParts().size() - 1;
        assertTrue(last > 0);
        // Only the last part carries the sent and delivery intents, so a single report covers the
        // whole message.
        assertNull(reply.getSentIntents().get(0));
        assertNotNull(reply.getSentIntents().get(last));
        assertNotNull(reply.getDeliveryIntents().get(last));
        // Index 3 is the fourth registerAnswerToDb post, the one for this reading, after the three
        // earlier register calls.
        assertEquals(high.getIdSmsItemPB(), server.requests("registerAnswerToDb").get(3).get("idsmsitempb"));
    }

    @Test
    public void twoSmsCloseTogetherAreEachRegisteredAndAnswered() throws Exception {
        new Pref(app()).startListening();
        deliverSms("+39701", "71:100");
        deliverSms("+39702", "72:200");
        Intent first = shadowOf(app()).getNextStartedService();
        Intent second = shadowOf(app()).getNextStartedService();
        // Both intents go to one service instance, the way an IntentService takes its queued
        // intents one at a time.
        SMSReceivedService service = Robolectric.buildIntentService(SMSReceivedService.class, first).create().handleIntent().get();
        service.onHandleIntent(second); // the same service takes the next intent from its queue

        // Waits until both answers are registered and neither item still has status received.
        waitFor("both readings answered", () -> server.requests("registerAnswerToDb").size() == 2
                && !db.getSmsItem(first.getLongExtra("idsmsitem", 0)).getStatus().equals("received")
                && !db.getSmsItem(second.getLongExtra("idsmsitem", 0)).getStatus().equals("received"));
        for (SMSItem item : db.getSMSItemsList()) {
            assertEquals("success", item.getStatus());
            SMSAnswer answer = db.getSmsAnswer(Long.parseLong(item.getIdSmsAnswer()));
            assertEquals(item.getSenderNumber(), answer.getSentToNumber());
            assertTrue(answer.getSentBody().endsWith(": " + item.getLetturaRilevata()));
        }
        List<Map<String, String>> readings = server.requests("registerAutoLetturaFromSms");
        assertEquals(2, readings.size());
        // Different codes show that each reading was sent on its own and no reading was sent
        // twice.
        assertNotEquals(readings.get(0).get("utposiz"), readings.get(1).get("utposiz"));
    }
}
