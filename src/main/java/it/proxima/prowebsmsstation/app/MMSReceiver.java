/*
 * Receives the broadcasts routed to it and does nothing with them; both the constructor and the
 * handler are empty.
 */
package it.proxima.prowebsmsstation.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MMSReceiver extends BroadcastReceiver {

    public MMSReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
