/*
 * Checks through PackageManager that each intent Android sends to a default SMS app resolves to
 * exactly one component of this app: the SMS receiver, the MMS receiver, the respond-via-message
 * service and the send activity.
 */
package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;

/** The parts Android asks of a default SMS app resolve from their intents. */
public class DefaultSmsAppTest extends AppTestBase {

    @Test
    public void defaultSmsAppComponentsResolve() {
        PackageManager pm = app().getPackageManager();
        assertEquals(SmsReceiver.class.getName(), only(pm.queryBroadcastReceivers(
                new Intent("android.provider.Telephony.SMS_DELIVER"), 0)).activityInfo.name);
        assertEquals(MMSReceiver.class.getName(), only(pm.queryBroadcastReceivers(
                new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message"), 0)).activityInfo.name);
        assertEquals(HandlessSMSSendService.class.getName(), only(pm.queryIntentServices(
                new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:+39111")), 0)).serviceInfo.name);
        // An sms: URI with either ACTION_SEND or ACTION_SENDTO must open MainActivity.
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SENDTO}) {
            assertEquals(MainActivity.class.getName(), only(pm.queryIntentActivities(
                    new Intent(action, Uri.parse("sms:+39111")), 0)).activityInfo.name);
        }
    }

    /**
     * Fails unless exactly one component matches, so both a missing declaration and a duplicate
     * one are caught.
     */
    private static ResolveInfo only(List<ResolveInfo> found) {
        assertEquals(1, found.size());
        return found.get(0);
    }
}
