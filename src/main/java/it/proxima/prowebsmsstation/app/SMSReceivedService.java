/*
 * Runs the server side of a received SMS as a chain of asynchronous requests: onHandleIntent loads
 * the item and builds the first body, getRedirectLink asks for the server address, nextCall
 * dispatches by name to registerAutoLetturaFromSms or registerAnswer, and sendAnswer sits between
 * the two. Every server call goes through getRedirectLink first, so each step costs two requests,
 * each tried once with a 60 second timeout. The local InnerDB is kept in step with the server: the
 * item gets its result and server id before the reply is sent, and the answer row gets its server
 * id last. A failure or unexpected result at any step ends the chain for that SMS and is at most
 * logged.
 */
package it.proxima.prowebsmsstation.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one received SMS per intent. It posts the item to the server, texts the sender a reply
 * and then registers that reply on the server. Each network step runs in a Volley callback after
 * onHandleIntent has returned, so the steps pass currentItem, hm and currentUrl to each other as
 * arguments: the next intent may be handled before the callbacks of this one have run.
 */
public class SMSReceivedService extends IntentService{

    private static final String logTag = "SmsReceiver";

    /**
     * Set anew by each sendAnswer call and read only within that call, to build the
     * registerAnswerToDb body.
     */
    private SMSAnswer currentAnswer;
    /**
     * Replaced on each intent; the Volley callbacks read this field, not a copy, when they update
     * the database.
     */
    private InnerDB innerDb;

    public SMSReceivedService(String name) {
        super(name);
    }

    public SMSReceivedService() {
        super("SMSReceivedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        innerDb = new InnerDB(this.getApplicationContext());

        // The item must already be stored under this id; a missing extra gives 0.
        long idSmsItem = intent.getLongExtra("idsmsitem", 0);
        SMSItem currentItem = innerDb.getSmsItem(idSmsItem);
        Log.d("Current Item Utposiz", currentItem.getUtPosiz());

        // Request body for the first call. sendAnswer builds its own for the second call.
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("action", "registerAutoLetturaFromSms");
        hm.put("utposiz", currentItem.getUtPosiz());
        hm.put("newlettura", currentItem.getLetturaRilevata());
        hm.put("sendernumber", currentItem.getSenderNumber());
        hm.put("sendermessage", currentItem.getSenderMessage());
        hm.put("datetime", currentItem.getDateTime());

        // Passed on unfinished; the request itself is made only after the redirect reply arrives.
        String currentUrl = Helper.getDbLink() + "SMSStationControl.php";

        getRedirectLink("registerAutoLetturaFromSms", currentItem, hm, currentUrl);
    }

    /**
     * Posts an empty JSON object to the redirect link and, on a success result, hands hm and the
     * completed URL to nextCall under the given step name. Any other result, a missing ip key or a
     * network error stops the chain here, with no retry.
     */
    private void getRedirectLink(final String nextCall, final SMSItem currentItem, final HashMap<String, String> hm, final String currentUrl) {

        JsonObjectRequest req = new JsonObjectRequest(Helper.getRedirectLink(), new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response!=null && response.has("result")) {
                            try {
                                if(response.getString("result").equals("success")) {
                                    // The next step gets the suffix with the "ip" put in
                                    // front of it.
                                    nextCall(nextCall, currentItem, hm, response.getString("ip").trim() + currentUrl);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d("Volley Response", response.toString());
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error ", "- " + error.getMessage());
            }
        });

        // 60000 ms timeout, zero retries, backoff multiplier 1: each request is sent once and
        // given up after a minute.
        req.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        ConnectionController.getInstance().addToRequestQueue(req, "registerAutoLetturaFromSms");
    }

    /**
     * Maps the step name chosen by the caller to its method; any other name does nothing.
     */
    private void nextCall(String nextCall, SMSItem currentItem, HashMap<String, String> hm, String currentUrl) {
        if(nextCall.equals("registerAutoLetturaFromSms"))
            registerAutoLetturaFromSms(currentItem, hm, currentUrl);
        else if(nextCall.equals("registerAnswer"))
            registerAnswer(currentItem, hm, currentUrl);
    }

    /**
     * Sends the reading to the server and, by its result, stores status and server id on the item
     * and texts the sender. The three results map to the correct codes of sendAnswer: success to
     * 2, letturafuorimedia to 1, wronglettura to 0.
     */
    private void registerAutoLetturaFromSms(final SMSItem currentItem, HashMap<String, String> hm, String currentUrl) {

        Log.d(logTag, "registerAutoLetturaFromSms() - Request started...");

        JSONObject test = new JSONObject(hm);

        Log.d("Connection", "Test JSON: " + test);

        JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(hm),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null && response.has("result")) {
                            try {

                                Log.d(logTag, "registerAutoLetturaFromSms() - Request finished - Response: " + response.getString("result"));

                                // matches needs the whole string to match the pattern, and these
                                // patterns have no special characters, so each test is an exact
                                // comparison.
                                if(response.getString("result").matches("success")) {
                                    currentItem.setStatus("success");
                                    currentItem.setIdSmsItemPB(response.getString("idsmsitempb"));
                                    // The item is saved with its result before sendAnswer, which
                                    // reads idSmsItemPB from it for the answer row.
                                    innerDb.updateSmsItem(currentItem);
                                    sendAnswer(currentItem.getSenderNumber(), currentItem.getLetturaRilevata(), 2, null, null, currentItem);
                                }
                                else
                                if(response.getString("result").matches("wronglettura")) {
                                    currentItem.setStatus("wronglettura");
                                    currentItem.setIdSmsItemPB(response.getString("idsmsitempb"));
                                    innerDb.updateSmsItem(currentItem);
                                    sendAnswer(currentItem.getSenderNumber(), currentItem.getLetturaRilevata(), 0, null, null, currentItem);
                                }
                                else
                                if(response.getString("result").matches("letturafuorimedia")) {
                                    currentItem.setStatus("letturafuorimedia");
                                    currentItem.setIdSmsItemPB(response.getString("idsmsitempb"));
                                    innerDb.updateSmsItem(currentItem);
                                    // consumo and media are read as arguments, after the item is
                                    // saved; if either key is absent the JSONException skips the
                                    // reply.
                                    sendAnswer(currentItem.getSenderNumber(), currentItem.getLetturaRilevata(), 1, response.getString("consumo"), response.getString("media"), currentItem);
                                }

                                // An unknown result still reaches this log line, but nothing is
                                // saved or sent for it.
                                VolleyLog.v("Response:%n %s", response.toString(4));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "registerAutoLetturaFromSms() Volley Error - " + error.getMessage());
            }
        });

        req.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        ConnectionController.getInstance().addToRequestQueue(req, "registerAutoLetturaFromSms");
    }

    /**
     * Picks a reply by correct, saves it as a new answer row, sends it by SMS and then starts the
     * two requests that register it on the server. With correct 2 the text confirms
     * letturaRilevata, with 1 it quotes consumo and media, and any other value reports the reading
     * as lower than the previous one.
     */
    private void sendAnswer(String number, String letturaRilevata, int correct, String consumo, String media, SMSItem currentItem) {

        String message;

        if(correct == 2)
            message = "Gentile utente, abbiamo registrato con successo la seguente lettura: " + letturaRilevata;
        else
        if(correct == 1)
            message = "Il consumo rilevato (" + consumo + ") supera il valore medio previsto (" + media + ") e la lettura è stata registrata come Autolettura fallita. Verificare il valore inserito e/o contattare l'ufficio";
        else
            message = "Gentile utente, abbiamo registrato la seguente lettura non valida perche inferiore alla precedente: " + letturaRilevata;

        // Creo ed eseguo la sendTextMessage
        Intent intentS = new Intent(this.getApplicationContext(), SMSSentReceiver.class);
        intentS.putExtra("idsmsitem", currentItem.getIdSmsItem());
        Intent intentD = new Intent(this.getApplicationContext(), SMSDeliveredReceiver.class);
        intentD.putExtra("idsmsitem", currentItem.getIdSmsItem());
        Random generator = new Random();
        // Each pending intent gets a random request code: intents that differ only in their extras
        // would otherwise match an earlier pending intent and, with flags 0, bring back its old
        // idsmsitem.
        PendingIntent sentPI = PendingIntent.getBroadcast(this.getApplicationContext(), generator.nextInt(), intentS, 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this.getApplicationContext(), generator.nextInt(), intentD, 0);

        currentAnswer = new SMSAnswer(null, currentItem.getIdSmsItemPB(), number, message, "Invio in corso", currentItem.getIdSmsItem(), currentItem.getUtPosiz(), currentItem.getDateTime());

        // The new row id is stored on the item, and the item saved, before the SMS goes out, since
        // registerAnswer later finds the answer through this id.
        long lastAnswerid = innerDb.addSmsAnswer(currentAnswer);
        currentItem.setIdSmsAnswer(String.valueOf(lastAnswerid));
        innerDb.updateSmsItem(currentItem);

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        // divideMessage splits the text into SMS-sized parts; a single part goes out with one
        // plain send.
        if(parts.size() == 1)
            smsManager.sendTextMessage(number, null, message, sentPI, deliveredPI);
        else {
            // A reply too long for one SMS goes in parts, reported once, with its last part.
            ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>(Collections.nCopies(parts.size() - 1, null));
            // Copied before sentPI is added, so both lists share only the nulls: for three parts
            // sentPIs ends as null, null, sentPI and deliveredPIs as null, null, deliveredPI.
            ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>(sentPIs);
            sentPIs.add(sentPI);
            deliveredPIs.add(deliveredPI);
            smsManager.sendMultipartTextMessage(number, null, parts, sentPIs, deliveredPIs);
        }

        // Lancio la registerAnswer
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("action", "registerAnswerToDb");
        hm.put("utposiz", currentAnswer.getUtPosiz());
        hm.put("senttonumber", currentAnswer.getSentToNumber());
        hm.put("message", currentAnswer.getSentBody());
        hm.put("datetime", currentAnswer.getDateTime());
        // The server id of the received item links the reply to it on the server.
        hm.put("idsmsitempb", currentItem.getIdSmsItemPB());

        // The suffix again: the redirect puts the "ip" in front of it.
        String currentUrl = Helper.getDbLink() + "SMSStationControl.php";

        // Runs whatever the fate of the SMS, since the send result only arrives later through the
        // pending intents.
        getRedirectLink("registerAnswer", currentItem, hm, currentUrl);
    }

    /**
     * Posts the reply to the server and, on success, loads the answer row by the id kept on the
     * item and stores the idsmsanswerpb it returns; any other result leaves the row as it is.
     */
    private void registerAnswer(final SMSItem currentItem, HashMap<String, String> hm, String currentUrl) {

        Log.d(logTag, "registerAnswer() - Request started...");

        JSONObject test = new JSONObject(hm);

        Log.d("Connection", "Test JSON: " + test);

        JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(hm),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null && response.has("result")) {
                            try {

                                Log.d(logTag, "registerAnswer() - Request finished - Response: " + response.getString("result"));

                                // Aggiorno la risposta inserita nel db principale
                                if(response.getString("result").matches("success")) {
                                    // idSmsAnswer was set to the row id in sendAnswer;
                                    // Long.parseLong turns it back into the key.
                                    SMSAnswer tmpAnswer = innerDb.getSmsAnswer(Long.parseLong(currentItem.getIdSmsAnswer()));
                                    tmpAnswer.setIdSmsAnswerPB(response.getString("idsmsanswerpb"));
                                    innerDb.updateSmsAnswer(tmpAnswer);
                                }

                                VolleyLog.v("Response:%n %s", response.toString(4));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "registerAnswer() Volley Error - " + error.getMessage());
            }
        });

        req.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        ConnectionController.getInstance().addToRequestQueue(req, "registerAnswer");
    }

}
