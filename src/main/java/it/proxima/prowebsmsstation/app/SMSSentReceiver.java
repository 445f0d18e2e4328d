/*
 * Records the outcome of an outgoing SMS against the local database and reports it to the server.
 * onReceive reads the send result code and uses the "idsmsitem" extra to load the item, then the
 * answer row it links to. It stores a status that depends on the result code and on whether the
 * "from" extra is "lazysms". Server updates take two chained asynchronous requests:
 * getRedirectLink fetches a host prefix, then nextCall posts params to the completed URL. When
 * auto-removal is on, old messages are then purged from the system SMS store and from InnerDB.
 */
package it.proxima.prowebsmsstation.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSSentReceiver extends BroadcastReceiver{

	/**
	 * Recreated on every broadcast in onReceive, so nothing from a previous broadcast is reused.
	 */
	private InnerDB innerDb;
	private Pref pref;
	
	/**
	 * Filled in onReceive and read later by the Volley callbacks; currentUrl starts as a path and
	 * receives its host prefix only when the redirect response arrives.
	 */
	private HashMap<String, String> params;
	private String currentUrl;

	@Override
	public void onReceive(Context context, Intent intent) {
		innerDb = new InnerDB(context);
		pref = new Pref(context);
		// A fresh map per broadcast, so keys put for one result never leak into the next request.
		params = new HashMap<String, String>();
		SMSItem tmpItem;
		SMSAnswer tmpAnswer;
		
		// Only five result codes are handled; any other code changes no status, but the
		// auto-removal step below still runs.
		switch (getResultCode())	{
			case Activity.RESULT_OK:
				Log.d("SMSSentReceiver","Sms successfully sent: " + intent.getStringExtra("idsmsitem"));
				// The extra holds the local item id as a string; the item's idSmsAnswer then
				// points to the answer row whose status is changed.
				tmpItem = innerDb.getSmsItem(Long.parseLong(intent.getStringExtra("idsmsitem")));
				tmpAnswer = innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
				// If "from" is present with any value other than "lazysms", neither branch runs
				// and nothing is stored or sent.
				if(intent.hasExtra("from"))	{
					if(intent.getStringExtra("from").equals("lazysms")){
						tmpAnswer.setStatus("(CicloSMS) Inviato");
						innerDb.updateSmsAnswer(tmpAnswer);
						
						//Update state on server
						params.put("action", "updateLazySms");
						// The lazysms update sends the user position under "iuteid" and sends no
						// status, unlike the updateAnswer payload.
						params.put("idsmsanswerpb", tmpAnswer.getIdSmsAnswerPB());
						params.put("iuteid", tmpAnswer.getUtPosiz());
						// Only a path at this point; getRedirectLink prepends the "ip" value from
						// its response before the update is posted.
						currentUrl = Helper.getDbLink()+"SMSStationControl.php";
						// Returns at once; the server update finishes asynchronously while
						// onReceive goes on to the cleanup step.
						getRedirectLink("updateLazySms");
					}
				}
				else{
					tmpAnswer.setStatus("Inviato");
					innerDb.updateSmsAnswer(tmpAnswer);
					
					//Update state on server
					params.put("action", "updateAnswer");
					params.put("idsmsanswerpb", tmpAnswer.getIdSmsAnswerPB());
					params.put("status", tmpAnswer.getStatus());
					params.put("utposiz", tmpAnswer.getUtPosiz());
					currentUrl = Helper.getDbLink()+"SMSStationControl.php";
					getRedirectLink("updateAnswer");
				}
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Log.d("SMSSentReceiver","Sms generic error failure: " + intent.getStringExtra("idsmsitem"));
				tmpItem = innerDb.getSmsItem(Long.parseLong(intent.getStringExtra("idsmsitem")));
				tmpAnswer = innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
				if(intent.hasExtra("from"))	{
					if(intent.getStringExtra("from").equals("lazysms")){
						// For lazysms, failures are stored locally with a specific status and no
						// server request is made.
						tmpAnswer.setStatus("(CicloSMS) Errore Generico");
						innerDb.updateSmsAnswer(tmpAnswer);
					}
				}
				else{
					// On the normal path, every failure code stores and reports the same "error"
					// status; only the log line tells them apart.
					tmpAnswer.setStatus("error");
					innerDb.updateSmsAnswer(tmpAnswer);
					
					//Update state on server
					params.put("action", "updateAnswer");		
					params.put("idsmsanswerpb", tmpAnswer.getIdSmsAnswerPB());
					params.put("status", tmpAnswer.getStatus());
					params.put("utposiz", tmpAnswer.getUtPosiz());
					currentUrl = Helper.getDbLink()+"SMSStationControl.php";
					getRedirectLink("updateAnswer");
				}
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Log.d("SMSSentReceiver","Sms null pdu error: " + intent.getStringExtra("idsmsitem"));
				tmpItem = innerDb.getSmsItem(Long.parseLong(intent.getStringExtra("idsmsitem")));
				tmpAnswer = innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
				if(intent.hasExtra("from"))	{
					if(intent.getStringExtra("from").equals("lazysms")){
						tmpAnswer.setStatus("(CicloSMS) Errore PDU");
						innerDb.updateSmsAnswer(tmpAnswer);
					}
				}
				else{
					tmpAnswer.setStatus("error");
					innerDb.updateSmsAnswer(tmpAnswer);
					
					//Update state on server
					params.put("action", "updateAnswer");		
					params.put("idsmsanswerpb", tmpAnswer.getIdSmsAnswerPB());
					params.put("status", tmpAnswer.getStatus());
					params.put("utposiz", tmpAnswer.getUtPosiz());
					currentUrl = Helper.getDbLink()+"SMSStationControl.php";
					getRedirectLink("updateAnswer");
				}
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Log.d("SMSSentReceiver","Sms no service error: " + intent.getStringExtra("idsmsitem"));
				tmpItem = innerDb.getSmsItem(Long.parseLong(intent.getStringExtra("idsmsitem")));
				tmpAnswer = innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
				if(intent.hasExtra("from"))	{
					if(intent.getStringExtra("from").equals("lazysms")){
						tmpAnswer.setStatus("(CicloSMS) Nessun Servizio");
						innerDb.updateSmsAnswer(tmpAnswer);
					}
				}
				else{
					tmpAnswer.setStatus("error");
					innerDb.updateSmsAnswer(tmpAnswer);
					
					//Update state on server
					params.put("action", "updateAnswer");		
					params.put("idsmsanswerpb", tmpAnswer.getIdSmsAnswerPB());
					params.put("status", tmpAnswer.getStatus());
					params.put("utposiz", tmpAnswer.getUtPosiz());
					currentUrl = Helper.getDbLink()+"SMSStationControl.php";
					getRedirectLink("updateAnswer");
				}
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Log.d("SMSSentReceiver","Sms radio off error: " + intent.getStringExtra("idsmsitem"));
				tmpItem = innerDb.getSmsItem(Long.parseLong(intent.getStringExtra("idsmsitem")));
				tmpAnswer = innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
				if(intent.hasExtra("from"))	{
					if(intent.getStringExtra("from").equals("lazysms")){
						tmpAnswer.setStatus("(CicloSMS) Errore Radio Off");
						innerDb.updateSmsAnswer(tmpAnswer);
					}
				}
				else{
					tmpAnswer.setStatus("error");
					innerDb.updateSmsAnswer(tmpAnswer);
					
					//Update state on server
					params.put("action", "updateAnswer");		
					params.put("idsmsanswerpb", tmpAnswer.getIdSmsAnswerPB());
					params.put("status", tmpAnswer.getStatus());
					params.put("utposiz", tmpAnswer.getUtPosiz());
					currentUrl = Helper.getDbLink()+"SMSStationControl.php";
					getRedirectLink("updateAnswer");
				}
				break;
		}
		
		//Qui metto la rimozione dei messaggi ricevuti dal plug-in
		if(pref.autoRemoveSMS()){
			deleteSMS(context);
			deleteSMSInnerDb();
		}
	}
	
	/**
	 * Posts an empty JSON object to the redirect service. Only a "result" of "success" completes
	 * currentUrl and triggers the update. Any other result, a missing key, a JSON error or a
	 * Volley error ends the chain, and the server never receives the status.
	 */
	private void getRedirectLink(final String nextCall){
		JsonObjectRequest req = new JsonObjectRequest(Helper.getRedirectLink(), new JSONObject(),
		        new Response.Listener<JSONObject>() {
		            @Override
		            public void onResponse(JSONObject response) {
		            	//Error check
		            	if(response != null && response.has("result")) {
		            		try {
		            			if (response.getString("result").equals("success")){
		            				// Plain concatenation: an ip of A and a path of B give the URL
		            				// AB, so any separator must already be part of the ip value.
		            				currentUrl = response.getString("ip") + currentUrl;
		            				nextCall(nextCall);
		            			}
							} catch (JSONException e) {
								e.printStackTrace();
							}
		            		Log.d("Volley Response", response.toString());
		            	}
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                Log.e("Error ", "- " + error.getMessage());
		            }
		        });
			
			//Timeout
			req.setRetryPolicy(new DefaultRetryPolicy(60000,
					0,
			        1.0F));				    
				
			ConnectionController.getInstance().addToRequestQueue(req, "registerAutoLetturaFromSms");
	}

	/**
	 * Dispatches on the name passed through getRedirectLink; a name matching neither method is
	 * ignored.
	 */
	private void nextCall(String nextCall) {
	if(nextCall.equals("updateAnswer"))
		updateAnswer();
	else if(nextCall.equals("updateLazySms"))
		updateLazySms();
		
	}

	/**
	 * Sends params as the JSON body to the completed URL. The response is only logged, and local
	 * state is not touched on success or failure.
	 */
	private void updateLazySms(){
		Log.d("SmsSentReceiver", "updateLazySms() - Request started...");
		// This object is built only for the log line; the request builds its own copy from params.
		JSONObject test = new JSONObject(params);
		Log.d("Connection", "Test JSON: " + test);
		JsonObjectRequest req = new JsonObjectRequest(currentUrl,
			new JSONObject(params), 
			new Response.Listener<JSONObject>() {
				@Override
			    public void onResponse(JSONObject response) {
					//Error check
					if(response != null && response.has("result")) {
						try {
							Log.d("SmsSentReceiver", "updateLazySms() - Request finished - Response: " + response.getString("result"));
							// matches treats "success" as a regex over the whole string, which for
							// this literal equals an exact comparison.
							if(response.getString("result").matches("success"))
								Log.d("SmsSentReceiver", "updateLazySms: " + response.getString("result"));
							// toString(4) pretty-prints with a four-space indent and can throw
							// JSONException, caught below.
							VolleyLog.v("Response:%n %s", response.toString(4));
						} catch (JSONException e) {
							e.printStackTrace();
						}					
					}
				}
			}, new Response.ErrorListener() {
			    @Override
				public void onErrorResponse(VolleyError error) {
			        Log.e("SmsSentReceiver", "updateLazySms() Volley Error - " + error.getMessage());
			    }
			});
		//Timeout
		req.setRetryPolicy(new DefaultRetryPolicy(60000,
				0,
		        1.0F));		
		//Add request to pending
		ConnectionController.getInstance().addToRequestQueue(req, "updateLazySms");
	}
	
	/**
	 * Same flow as updateLazySms under different log tags and queue tag; the local status was
	 * already saved before this runs.
	 */
	private void updateAnswer(){
		Log.d("SmsSentReceiver", "updateAnswer() - Request started...");
		JSONObject test = new JSONObject(params);
		Log.d("Connection", "Test JSON: " + test);
		JsonObjectRequest req = new JsonObjectRequest(currentUrl,
			new JSONObject(params), 
			new Response.Listener<JSONObject>() {
				@Override
			    public void onResponse(JSONObject response) {
					//Error check
					if(response != null && response.has("result")) {
						try {
							Log.d("SmsSentReceiver", "updateAnswer() - Request finished - Response: " + response.getString("result"));
							if(response.getString("result").matches("success"))
								Log.d("SmsSentReceiver", "UpdateAnswer: " + response.getString("result"));
						    
						    VolleyLog.v("Response:%n %s", response.toString(4));
						} catch (JSONException e) {
							e.printStackTrace();
						}					
					}
				}
			}, new Response.ErrorListener() {
			    @Override
				public void onErrorResponse(VolleyError error) {
			        Log.e("SmsSentReceiver", "updateAnswer() Volley Error - " + error.getMessage());
			    }
			});
		//Timeout
		req.setRetryPolicy(new DefaultRetryPolicy(60000,
									0,
									1.0F));		
		//Add request to pending
		ConnectionController.getInstance().addToRequestQueue(req, "updateAnswer");
	}
    
    /**
     * Rimuove le i SMS Items e gli Answer da InnerDb
     * le cui date sono più vecchie di quelle impostate in opzioni
     */
    private void deleteSMSInnerDb(){
    	// The list is loaded once, and c is its size at the start, so removing rows in the loop
    	// does not shift the iteration.
    	ArrayList<SMSItem> list = innerDb.getSMSItemsList();
    	int c = list.size();
    	// Cutoff is now minus the configured days; with 7 days that subtracts 7 × 86 400 000 = 604
    	// 800 000 ms, and older items are removed.
    	long deletedate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(pref.getAutorimozioneDays());
    	for(int i = 0; i < c; i++){
    		SMSItem tmpItem = list.get(i);
    		// The answer is loaded before the item is removed, so both rows can be deleted
    		// together. An item whose registration never got through has no answer.
    		SMSAnswer tmpAnswer = tmpItem.getIdSmsAnswer() == null ? null : innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
    		// The stored date has the "dd-MM-yyyy HH:mm" pattern SmsReceiver writes, so the
    		// comparison has minute resolution.
    		if(Helper.getMillis(tmpItem.getDateTime(), "dd-MM-yyyy HH:mm") < deletedate){
    			innerDb.removeSMSItem(tmpItem);
    			if(tmpAnswer != null)
    				innerDb.removeSMSAnswer(tmpAnswer);
    		}
    	}     	
    }
    
    /**
     * Rimuove i vecchi messaggi ricevuti dal plug-in
     * date più vecchie di quelle impostate in opzioni
     * @param ctx
     */
    public void deleteSMS(Context ctx) {
        Uri inboxUri = Uri.parse("content://sms/");
    	Cursor c=ctx.getContentResolver().query(inboxUri, new String [] {"_id", "thread_id", "address", "person", "date", "body" }, null, null, null);
        while (c.moveToNext()) {
            // An exception on any row is swallowed, and the loop moves on to the next row.
            try {
                
                String pid = c.getString(0); // Get id;                
                // Recomputed for each row, so the cutoff advances slightly during a long scan.
                long deletedate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(pref.getAutorimozioneDays());
                // The provider date column is in epoch milliseconds, the same unit as the cutoff.
                if(c.getLong(4) < deletedate){
	                String uri = "content://sms/" +pid;    
	                // Deletes a single message by appending its _id to the provider URI.
	                ctx.getContentResolver().delete(Uri.parse(uri),null,null);
	                Log.d("DeleteSMS", "Date: " + c.getString(4));
	            }
	            else
	            	Log.d("DeleteSMS","Too recent for remove Date: " + c.getString(4));
            }
            catch(Exception e)
                {
                    
                }
           
        }
        c.close();
    }
}
