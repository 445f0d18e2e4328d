/*
 * Shows the home screen: a two-entry grid that opens the received and sent message lists, and a
 * menu that opens the settings dialog. On each resume it refreshes the action bar subtitle from
 * the stored listening flag and asks to become the default SMS app when it is not. It also
 * registers a local receiver that refreshes the subtitle on request, and schedules the lazy SMS
 * check. Each pause unregisters that receiver.
 */
package it.proxima.prowebsmsstation.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private InnerDB innerDB;
    private Activity ac;
    private Pref pref;
    private BroadcastReceiver mainBR;
    /**
     * Local broadcast action that makes the visible activity re-read the listening flag and redraw
     * its subtitle.
     */
    private static String TOGGLE_LISTENING = "it.proxima.prowebsms.toggleservicesubtitle";
    private GridView homeGrid;
    private HomeGridAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ac = this;
        pref=new Pref(ac);
        innerDB=new InnerDB(this);
        homeGrid=findViewById(R.id.home_gridView);
        initialize();
    }

    private void initialize() {
        getSupportActionBar().setTitle("     ProWeb SMS Station");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_logo_normal);

        // The list order fixes the grid positions that selectItem handles: position 0 is received
        // SMS and position 1 is sent SMS.
        ArrayList<DrawerItem> items=new ArrayList<>();
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_received_sms),R.drawable.ic_messageall_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_sent_sms),R.drawable.ic_invoices_cartoon_normal));

        adapter=new HomeGridAdapter(ac,R.layout.home_grid_item,items);
        homeGrid.setAdapter(adapter);

        homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

    }

    private void selectItem(int position) {

        // Positions 2 and 3 have no grid entries and do nothing, and neither does any other
        // position.
        if(position==0){
            launchSmsReceivedActivity();
        }else if(position==1){
            launchSmsSentActivity();
        }else if(position==2){
            return;
        }else if(position==3){
            return;
        }

    }

    private void launchSmsReceivedActivity(){
        Intent intent=new Intent(this,SMSReceivedActivity.class);
        ac.startActivity(intent);
    }

    private void launchSmsSentActivity(){
        Intent intent=new Intent(this,SMSSentActivity.class);
        ac.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.action_settigns){
            // The dialog is shown through the platform fragment manager, not the support one.
            SettingsDialog settings=new SettingsDialog();
            settings.show(getFragmentManager(),"settings");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleListeningSubtitle(){
        // Shows the not-active text when the flag was never stored, because Pref.isListening
        // returns false then.
        getSupportActionBar().setSubtitle(pref.isListening() ? "       Servizio in funzione" : "       Servizio non attivo");
    }

    @Override
    public void onResume() {
        // The receiver is registered here and unregistered in onPause, so a toggle broadcast sent
        // while paused is missed; the direct refresh above covers it on return.
        toggleListeningSubtitle();
        checkSmsDefault();
        initLocalReceiver();
        LazySmsJob job = new LazySmsJob();
        job.scheduleLazySmsCheck();
        super.onResume();
    }

    /**
     * The subtitle's receiver is registered again by the next resume.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
        super.onPause();
    }

    private void checkSmsDefault() {
        String myPackageName = getPackageName();
        // Telephony.Sms.getDefaultSmsPackage exists from KitKat on, so below that level nothing is
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                // The user's answer to the system prompt is never read back, so the check repeats
                // on each resume until the app is the default.
                startActivity(intent);
                Log.d("DefaultSMSMS", "asking to set default");
            }
        }
    }

    private void initLocalReceiver() {
        // A new receiver replaces the field on every resume; onPause unregisters the current one,
        // which keeps registrations paired.
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // matches treats the action constant as a regular expression, which the exact
                // action string satisfies.
                if (action.matches(TOGGLE_LISTENING)) {
                    toggleListeningSubtitle();
                }
            }
        };

        restoreBroadCastIntents();
    }

    private void restoreBroadCastIntents(){
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR,new IntentFilter(TOGGLE_LISTENING));
    }
}
