/*
 * Drives the app's screens under Robolectric and checks them through their views. The home
 * activity is checked for its action bar, its request to become the default SMS app, one queued
 * unique work item, and two grid tiles that open the received and sent lists. The settings dialog
 * is opened from the menu to check that its switches and days field reach Pref and the subtitle.
 * The two list screens are filled through InnerDB first. Whether home asks to be the default
 * depends on the package set on ShadowTelephony before the activity is built, so every home test
 * sets it or relies on the prior value.
 */
package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

/** The home screen, the settings dialog and the two lists. */
public class ScreensTest extends AppTestBase {

    /**
     * Setting a different package as default makes MainActivity start the change-default request.
     * setup() then drives the activity through create, start and resume, so its views and action
     * bar exist when this returns.
     */
    private MainActivity startHome() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void homeShowsTilesSubtitleAsksDefaultAndSchedulesCheck() throws Exception {
        MainActivity home = startHome();
        ActionBar bar = home.getSupportActionBar();
        assertEquals("ProWeb SMS Station", bar.getTitle().toString().trim());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertEquals("Servizio non attivo", bar.getSubtitle().toString().trim());

        // getNextStartedActivity takes the oldest started intent off the queue. Taking the
        // change-default request here means the grid clicks below each pop their own intent, not
        // this one.
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, asked.getAction());
        assertEquals(home.getPackageName(), asked.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // The unique work name must match the one home enqueues. get() blocks on the future, and a
        // size of 1 shows that exactly one item is registered under that name.
        List<WorkInfo> work = WorkManager.getInstance(home).getWorkInfosForUniqueWork("lazysmsworker_proxima").get();
        assertEquals(1, work.size());

        GridView grid = home.findViewById(R.id.home_gridView);
        assertEquals(2, grid.getAdapter().getCount());
        String[] titles = {"SMS ricevuti", "SMS inviati"};
        Class<?>[] screens = {SMSReceivedActivity.class, SMSSentActivity.class};
        // Each tile is built with no convertView and clicked with its own position as both
        // position and id. Tile 0 must open SMSReceivedActivity and tile 1 must open
        // SMSSentActivity.
        for (int i = 0; i < 2; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.grid_item_label)).getText().toString());
            grid.performItemClick(tile, i, i);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void noQuestionWhenAlreadyDefaultSmsApp() {
        // With the app's own package as the default SMS app, home starts no activity at all, so
        // the queue is empty and gives null.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("it.proxima.prowebsmsstation.app");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /** How many receivers hear the home subtitle's local broadcast. */
    @SuppressWarnings("unchecked")
    private int subtitleListeners() throws Exception {
        // Reads the private mActions map of the support LocalBroadcastManager, which maps each
        // action to its registered receiver entries. A null list means no receiver is registered
        // for the action, so it counts as 0. A change to the field's name would make
        // getDeclaredField throw.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> listeners = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app())))
                .get("it.proxima.prowebsms.toggleservicesubtitle");
        return listeners == null ? 0 : listeners.size();
    }

    @Test
    public void homeWithoutDefaultSmsAppAsksAndListensOnlyWhileShown() throws Exception {
        // The broadcast manager is shared across the application, so the count is compared with
        // what was already registered, not with zero.
        int before = subtitleListeners();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(home.get()).getNextStartedActivity().getAction());
        // The extra pause and resume cycles check that resuming again does not stack
        // registrations. After them, exactly one more receiver than before must be listening.
        home.pause().resume().pause().resume();
        assertEquals(before + 1, subtitleListeners());
        home.pause().stop().destroy();
        assertEquals(before, subtitleListeners());
    }

    private DialogFragment openSettings(MainActivity home) {
        // action_settigns is the menu id as spelled in the resources. Executing pending
        // transactions makes the dialog's commit take effect, so findFragmentByTag("settings") can
        // return it rather than null.
        shadowOf(home).clickMenuItem(R.id.action_settigns);
        home.getFragmentManager().executePendingTransactions();
        return (DialogFragment) home.getFragmentManager().findFragmentByTag("settings");
    }

    @Test
    public void settingsDialogStoresChoicesAndSubtitleFollows() {
        MainActivity home = startHome();
        DialogFragment dialog = openSettings(home);
        assertNotNull(dialog);
        View view = dialog.getView();
        Pref pref = new Pref(home);

        ((Switch) view.findViewById(R.id.settings_attivaservizio_switch)).setChecked(true);
        // Runs the tasks posted to the main looper, so any update that reaches the subtitle
        // asynchronously has happened before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref.isListening());
        assertEquals("Servizio in funzione", home.getSupportActionBar().getSubtitle().toString().trim());

        ((Switch) view.findViewById(R.id.settings_autorimozione_switch)).setChecked(true);
        assertTrue(pref.autoRemoveSMS());

        EditText days = view.findViewById(R.id.settings_days_edittext);
        // On freshly built preferences the dialog shows 5 days.
        assertEquals("5", days.getText().toString());
        days.setText("12");
        view.findViewById(R.id.settings_close_textview).performClick();
        // The close click must store the typed 12 before it dismisses the dialog.
        assertEquals(12, pref.getAutorimozioneDays());
        // Executing the pending dismiss transaction is what makes isAdded() false here.
        home.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());

        ((Switch) view.findViewById(R.id.settings_attivaservizio_switch)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.isListening());
        assertEquals("Servizio non attivo", home.getSupportActionBar().getSubtitle().toString().trim());
    }

    @Test
    public void closingWithNoDaysKeepsTheStoredDays() {
        MainActivity home = startHome();
        DialogFragment dialog = openSettings(home);
        ((EditText) dialog.getView().findViewById(R.id.settings_days_edittext)).setText("");
        dialog.getView().findViewById(R.id.settings_close_textview).performClick();
        home.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
        assertEquals(5, new Pref(home).getAutorimozioneDays());
    }

    @Test
    public void receivedListShowsStoredItemsNewestFirst() {
        InnerDB db = new InnerDB(app());
        // Two readings are stored, and the second is added later with the later date. Row 0
        // showing +39222 therefore proves the list is newest first. The subtitle counts both rows,
        // and the no-SMS text is GONE when there are rows.
        db.addSmsItem(new SMSItem(null, null, "+39111", "10:100", "success", "100", null, "10", "01-12-2026 10:00"));
        db.addSmsItem(new SMSItem(null, null, "+39222", "20:250", "received", "250", null, "20", "02-12-2026 11:30"));
        SMSReceivedActivity screen = Robolectric.buildActivity(SMSReceivedActivity.class).setup().get();

        ListView list = screen.findViewById(R.id.activity_receivedsms_listview);
        assertEquals("2 messaggi", screen.getSupportActionBar().getSubtitle().toString().trim());
        assertEquals(View.GONE, screen.findViewById(R.id.activity_receivedsms_nosms_textview).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        // Each row prefixes the stored fields with a fixed label: address, user code, reading and
        // message body. The date is shown as stored, with no label.
        assertEquals("Mittente: +39222", text(row, R.id.sms_item_from));
        assertEquals("Cod. Utente: 20", text(row, R.id.sms_item_utposiz));
        assertEquals("Lettura rilevata: 250", text(row, R.id.sms_item_lettura));
        assertEquals("Messaggio: 20:250", text(row, R.id.sms_item_body));
        assertEquals("02-12-2026 11:30", text(row, R.id.sms_item_datetime));
    }

    @Test
    public void sentListShowsStoredAnswers() {
        // One answer is stored. The subtitle reads "1 messaggi" because the count is followed by
        // the same fixed word, with no singular form.
        new InnerDB(app()).addSmsAnswer(new SMSAnswer(null, "7", "+39333", "Gentile utente", "Consegnato", "1", "30", "03-12-2026 09:15"));
        SMSSentActivity screen = Robolectric.buildActivity(SMSSentActivity.class).setup().get();

        ListView list = screen.findViewById(R.id.activity_sentsms_listview);
        assertEquals("1 messaggi", screen.getSupportActionBar().getSubtitle().toString().trim());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Destinatario: +39333", text(row, R.id.sms_answer_from));
        assertEquals("Cod. Utente: 30", text(row, R.id.sms_answer_utposiz));
        assertEquals("Stato messaggio: Consegnato", text(row, R.id.sms_answer_status));
        assertEquals("Messaggio: Gentile utente", text(row, R.id.sms_answer_body));
        assertEquals("03-12-2026 09:15", text(row, R.id.sms_answer_datetime));
    }

    @Test
    public void emptyListsShowTheNoSmsText() {
        // With nothing stored, each list shows its no-SMS text as VISIBLE and a count of 0.
        SMSReceivedActivity received = Robolectric.buildActivity(SMSReceivedActivity.class).setup().get();
        assertEquals(View.VISIBLE, received.findViewById(R.id.activity_receivedsms_nosms_textview).getVisibility());
        assertEquals("0 messaggi", received.getSupportActionBar().getSubtitle().toString().trim());
        SMSSentActivity sent = Robolectric.buildActivity(SMSSentActivity.class).setup().get();
        assertEquals(View.VISIBLE, sent.findViewById(R.id.activity_sentsms_nosms_textview).getVisibility());
        assertEquals("0 messaggi", sent.getSupportActionBar().getSubtitle().toString().trim());
    }

    /**
     * The id must belong to a TextView in the row. Any other view fails the cast, and an id
     * missing from the row leaves findViewById returning null.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
