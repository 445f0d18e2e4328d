package it.proxima.prowebsmsstation.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver{

	private Bundle bundle;
	private SmsMessage currentSMS;
	private String message;
	private InnerDB innerDb;

	private long lastItemId;
	private Pref pref;
	
	private Context con;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		con = context;
		pref = new Pref(context);
		/**
		 * Legge l'intent e controlla che il sistema sia in ascolto
		 */
		if (intent.getAction().equals("android.provider.Telephony.SMS_DELIVER") && pref.isListening()) {
			innerDb = new InnerDB(context);
			//Recupera il messaggio ricevuto
			bundle = intent.getExtras();
			if(bundle!=null)		{
				Object[] pdu_Objects = (Object[]) bundle.get("pdus");
				if(pdu_Objects != null) {
					// Each PDU is parsed and checked as its own message.
					for(Object aObject : pdu_Objects)		{
						currentSMS = getIncomingMessage(aObject, bundle);
						String senderNo = currentSMS.getDisplayOriginatingAddress();
						String dateTime = Helper.getDate(currentSMS.getTimestampMillis(),"dd-MM-yyyy HH:mm");
						message = currentSMS.getDisplayMessageBody();
						
						//Se inizia con un numero
						if(message != null && message.length() > 0 && Character.isDigit(message.charAt(0))){
							//E segue il formato utPosiz:autoLettura
							if(messageIsCorrectlyFormed(message)){
								Log.d("SmsReceiver", "Sender n: "+ senderNo + " Message: "+ message);
								addSmsItem(senderNo, message, dateTime);
							}
							else{
								sendErrorSms(senderNo);
							}
						}
					}
					// Runs once for the whole batch of PDUs, whether or not any of them was
					// stored.
					this.abortBroadcast();
				}
			}
		}
	}

	/**
	 * Send an sms error reply msg
	 * @param sendernumber
	 */
	private void sendErrorSms(String sendernumber) {
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(sendernumber, null, "Il messaggio deve essere composto da 'codiceutente:autolettura'. Si prega di riprovare", null, null);
	}

	private boolean messageIsCorrectlyFormed(String messageToCheck){
		boolean iscorrect = true;
		//messageCheck
		String [] split = messageToCheck.split(":");
		int splitCount = split.length;
		//Se contiene i 2 punti :
		if(!messageToCheck.contains(":"))
			iscorrect = false;
		//Se non ha 2 campi
		if(splitCount != 2)
			iscorrect = false;
		
		return  iscorrect;
	}
	
	private void addSmsItem(String number, String message, String dateTime){
		//Aggiungi a inner SMSLog
		String [] parsed = message.split(":");
		String utPosiz = parsed[0];
		// Index 1 is present because only messages that passed messageIsCorrectlyFormed reach
		// here.
		String autoLettura = parsed[1];
		SMSItem smsItem = new SMSItem(null, null, number, message, "received", autoLettura, null, utPosiz, dateTime);
		lastItemId = innerDb.addSmsItem(smsItem);
		
		//Start service
		Intent rcv = new Intent(con, SMSReceivedService.class);
		// The stored row id is passed as a long extra so the service can load the item.
		rcv.putExtra("idsmsitem", lastItemId);
		con.startService(rcv);
	}

	/**
	 * Represents the actual incoming SMS
	 * @param aObject
	 * @param bundle
	 * @return incomingSMS
	 */
	private SmsMessage getIncomingMessage(Object aObject, Bundle bundle)	{
		SmsMessage currentSMS;
		// From API 23, the "format" extra is passed so the PDU is decoded with the right encoding.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String format = bundle.getString("format");
			currentSMS = SmsMessage.createFromPdu((byte[]) aObject, format);
		}		
		// If Android version lower than Marshmallow
		else{
			currentSMS = SmsMessage.createFromPdu((byte[]) aObject);
		}
		return currentSMS;
	}
}
