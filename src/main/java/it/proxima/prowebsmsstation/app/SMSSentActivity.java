/*
 * Shows the replies stored in the local database as SMSAnswer rows, read once in initialize, in
 * the same way as the received-SMS screen. onCreate prepares the preferences and database first,
 * then initialize fills an SMSSentAdapter, switches between the list and an empty-state text, and
 * puts the count in the action bar subtitle.
 */
package it.proxima.prowebsmsstation.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSSentActivity extends AppCompatActivity {

    private Pref pref;
    private Activity ac;
    private BroadcastReceiver mainBR;
    private SMSSentAdapter answersAdapter;
    private ListView sentAnswers;
    private ProgressBar pbar;
    private TextView nosms;
    private InnerDB innerDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sentsms);
        ac = this;
        pref = new Pref(ac);
        innerDb = new InnerDB(this);
        initialize();
    }

    private void initialize() {

        getSupportActionBar().setTitle("     SMS inviati");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_logo_normal);

        pbar = findViewById(R.id.activity_sentsms_progressbar);
        nosms = findViewById(R.id.activity_sentsms_nosms_textview);
        sentAnswers = findViewById(R.id.activity_sentsms_listview);
        answersAdapter = new SMSSentAdapter(ac, R.layout.sent_sms_item, new ArrayList<SMSAnswer>());
        sentAnswers.setAdapter(answersAdapter);
        ArrayList<SMSAnswer> answers = innerDb.getSMSAnswersList();
        // A null first element counts as no replies; otherwise every answer goes into the adapter.
        if(answers.get(0) == null)
            nosms.setVisibility(View.VISIBLE);
        else {
            nosms.setVisibility(View.GONE);
            answersAdapter.addAll(answers);
            answersAdapter.notifyDataSetChanged();
        }

        // Reads the count from the list view's adapter, so it has to follow addAll; with three
        // answers the subtitle is the padding spaces and then "3 messaggi".
        setSubtitleMessageNumber();

        // The progress bar is hidden only after the list and subtitle are in place; loading runs
        // on the main thread inside onCreate.
        pbar.setVisibility(View.GONE);
    }

    private void setSubtitleMessageNumber() {
        getSupportActionBar().setSubtitle("       " + sentAnswers.getCount() + " messaggi");
    }

    private void deleteSMS(String deleteAddress, String deleteDate) {

        Uri uriSMS = Uri.parse("content://sms/inbox");
        Cursor cursor = ac.getContentResolver().query(uriSMS, null, null,null,null);

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            int ThreadId = cursor.getInt(1);
            Log.d("Thread Id", ThreadId + " id - " + cursor.getInt(0));
            Log.d("contact number", cursor.getString(2));
            Log.d("column name", cursor.getColumnName(2));

            ac.getContentResolver().delete(Uri.parse("content://sms/conversations/" + ThreadId), "address=? and date=?", new String[]{deleteAddress, String.valueOf(Helper.getMillis(deleteDate, "dd-MM-yyyy HH:mm"))});
            Log.d("Message Thread Deleted", deleteAddress);
        }

        cursor.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
