/*
 * Lets the user edit three values kept in Pref: whether the service listens, whether old SMS are
 * auto-removed, and after how many days. The two switches write their value as soon as they
 * change. The day count is written only when the close label is clicked. Toggling listening also
 * sends a local broadcast so another screen can refresh its subtitle.
 */
package it.proxima.prowebsmsstation.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsDialog extends DialogFragment{
	private Dialog dialog;
	private TextView close;
	private Switch servizio;
	private Switch autoRimozione;
	private EditText days;
	private Pref pref;
	private Bundle args;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_settings, container, false);
        
        // Needs the host activity as its context, so the dialog must be attached before its view
        // is created.
        pref = new Pref(getActivity());
        
        servizio = rootView.findViewById(R.id.settings_attivaservizio_switch);
        autoRimozione = rootView.findViewById(R.id.settings_autorimozione_switch);
        days = rootView.findViewById(R.id.settings_days_edittext);
        close = rootView.findViewById(R.id.settings_close_textview);
        
        // Must run after the views are bound; it loads the stored state before the listeners are
        // attached, so setting initial values does not start or stop listening.
        initialize();
        
        return rootView;
    }
	
	private void initialize(){
		//Setta gli stati a partire dai dati in SharedPreferences
		servizio.setChecked(pref.isListening());
		autoRimozione.setChecked(pref.autoRemoveSMS());
		days.setText(String.valueOf(pref.getAutorimozioneDays()));
		
		servizio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if(b)
					pref.startListening();
				else
					pref.stopListening();
				
				//Gestisci il subtitle del servizio (send broadcast)
				Intent rcv = new Intent("it.proxima.prowebsms.toggleservicesubtitle");							
				// Carries no extras; only receivers registered with LocalBroadcastManager for this
				// exact action get it.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
			}
		});
		
		autoRimozione.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				pref.autorimozioneSMS(b);
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Any whole number that parses is stored as is, zero and negatives included.
					pref.setAutorimozioneDays(Integer.parseInt(days.getText().toString()));
				} catch (NumberFormatException e) {
					// No number in the field: the stored value stays.
				}
				// Reached even when parsing fails, so the dialog always closes on this click.
				dismiss();
			}
		});
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
		// Disable the default title
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    
	    return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width, height fitted to content; set in onStart because the dialog window
            // exists by then.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
	public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
	}
}
