/*
 * Shows the received SMS stored in the local database in a list, read once when the screen is
 * created. onCreate sets up the preferences and database before initialize, which fills an
 * SMSReceivedAdapter from innerDb, switches between the list and an empty-state text, and writes
 * the message count into the action bar subtitle. The list is read only in initialize, so messages
 * that arrive while the screen is open appear on the next launch.
 */
package it.proxima.prowebsmsstation.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSReceivedActivity extends AppCompatActivity {

    private Pref pref;
    private Activity ac;
    private BroadcastReceiver mainBR;
    private SMSReceivedAdapter itemsAdapter;
    private ListView receivedItems;
    private ProgressBar pbar;
    private TextView nosms;
    private InnerDB innerDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivedsms);
        ac = this;
        pref = new Pref(ac);
        innerDb = new InnerDB(this);
        initialize();
    }

    private void initialize() {

        getSupportActionBar().setTitle("     SMS ricevuti");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_logo_normal);

        pbar = findViewById(R.id.activity_receivedsms_progressbar);
        nosms = findViewById(R.id.activity_receivedsms_nosms_textview);
        receivedItems = findViewById(R.id.activity_receivedsms_listview);
        itemsAdapter = new SMSReceivedAdapter(ac, R.layout.received_sms_item, new ArrayList<SMSItem>());
        receivedItems.setAdapter(itemsAdapter);
        ArrayList<SMSItem> items = innerDb.getSMSItemsList();
        // A null first element is taken as no messages; otherwise every item goes into the
        // adapter.
        if(items.get(0) == null)
            nosms.setVisibility(View.VISIBLE);
        else {
            nosms.setVisibility(View.GONE);
            itemsAdapter.addAll(items);
            itemsAdapter.notifyDataSetChanged();
        }

        // Must run after addAll: the count comes from the list view's adapter, so five stored
        // items give the padding spaces followed by "5 messaggi".
        setSubtitleMessageNumber();

        pbar.setVisibility(View.GONE);
    }

    private void setSubtitleMessageNumber() {
        getSupportActionBar().setSubtitle("       " + receivedItems.getCount() + " messaggi");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
