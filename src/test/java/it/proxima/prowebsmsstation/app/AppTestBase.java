package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.work.impl.WorkManagerImpl;

import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.SmsStationServerStub;

/**
 * Runs each test in Robolectric with the app's ConnectionController, and forgets the WorkManager
 * that it initialized, since Robolectric creates the application again for the next test. The
 * server stand-in listens where the app's settings point.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The codes the radio gives a failed send. */
    protected static final int[] SEND_FAILURES = {SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NO_SERVICE,
            SmsManager.RESULT_ERROR_NULL_PDU, SmsManager.RESULT_ERROR_RADIO_OFF};

    protected SmsStationServerStub server;
    protected final InnerDB db = new InnerDB(app());

    @Before
    public void startServer() throws Exception {
        server = new SmsStationServerStub(Uri.parse(Helper.getRedirectLink()).getPort());
        // A phone's SMS service, which SmsManager.divideMessage asks for the subscription to use.
        Binder binder = new Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
    }

    protected ConnectionController app() {
        return (ConnectionController) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Sends SMS_DELIVER as Android does: ordered, with a real 3GPP SMS-DELIVER PDU. */
    protected void deliverSms(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER");
        intent.putExtra("pdus", new Object[] {deliverPdu(from, text)});
        intent.putExtra("format", "3gpp");
        app().sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit
        Calendar now = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int n : stamp) {
            pdu.write((n % 10) << 4 | n / 10);
        }
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, buffer >>= 8) {
                pdu.write(buffer & 0xFF);
            }
        }
        if (bits > 0) {
            pdu.write(buffer);
        }
        return pdu.toByteArray();
    }

    /** Fires a report PendingIntent with the result code the radio would give. */
    protected void fire(PendingIntent report, int code) throws Exception {
        report.send(app(), code, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Receives the SMS, runs the service on the intent it was given, waits for the answer's registration. */
    protected SMSItem register(String from, String text) throws Exception {
        new Pref(app()).startListening();
        deliverSms(from, text);
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(SMSReceivedService.class, started).create().handleIntent();
        long id = started.getLongExtra("idsmsitem", 0);
        waitFor("the answer's server id", () -> {
            SMSItem item = db.getSmsItem(id);
            if (item.getIdSmsAnswer() == null) {
                return false;
            }
            SMSAnswer answer = db.getSmsAnswer(Long.parseLong(item.getIdSmsAnswer()));
            return !answer.getIdSmsAnswerPB().equals(item.getIdSmsItemPB());
        });
        return db.getSmsItem(id);
    }

    @After
    public void forgetWorkManager() throws Exception {
        server.stop();
        WorkManagerImpl old = WorkManagerImpl.getInstance();
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        if (old != null) {
            // Let WorkManager's start-up tasks finish first: closing the database under them deadlocks.
            CountDownLatch idle = new CountDownLatch(1);
            old.getWorkTaskExecutor().executeOnBackgroundThread(idle::countDown);
            idle.await(10, TimeUnit.SECONDS);
            old.getWorkDatabase().close();
        }
    }
}
