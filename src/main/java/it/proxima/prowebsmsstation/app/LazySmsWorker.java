/*
 * Polls a server for queued outgoing messages and sends them as SMS from a WorkManager background
 * job. doWork first gets a host prefix from getRedirectLink. It then posts the shared params map
 * to that host through checkLazySms, which leaves the downloaded list in the messaggi field for
 * doWork to walk. Each message is stored in InnerDB as an SMSItem with a linked SMSAnswer before
 * it is sent. Its sent and delivered PendingIntents carry the item's row id so the receivers can
 * find those rows later. Both network calls block for up to 60 seconds each, each on its own
 * short-lived Volley queue.
 */
package it.proxima.prowebsmsstation.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazySmsWorker extends Worker {
    /**
     * Path appended to the host prefix from getRedirectLink; doWork sets it before building the
     * URL.
     */
    private String currentUrl;
    /**
     * Request body for checkLazySms; doWork fills it before that call and overwrites the same two
     * keys on each run.
     */
    private HashMap<String, String> params = new HashMap<>();
    private InnerDB innerDb;
    /**
     * Messages from the last checkLazySms call. It is reset to null at the start of each call and
     * set only when the server answers "success", so doWork reads it only after that call.
     */
    private JSONArray messaggi;

    public LazySmsWorker(@NonNull Context context,
                                @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        innerDb = new InnerDB(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        params.put("action", "checkLazySms");
        // The pattern dd-MM-yyyy HH:mm gives the server a timestamp with minute precision.
        params.put("datetime", Helper.getDate(System.currentTimeMillis(),"dd-MM-yyyy HH:mm"));
        JSONObject test = new JSONObject(params);
        Log.d("LazySmsWorker", "Test JSON: " + test);
        currentUrl = Helper.getDbLink()+"SMSStationControl.php";
        String ipfound=getRedirectLink(getApplicationContext());
        Log.d("LazySmsWorker","Ip found: "+ipfound);
            // The full URL is the redirect prefix followed by currentUrl; when getRedirectLink
            // gets no reply or no ip field, the prefix is empty and only the path remains.
            String success = checkLazySms(getApplicationContext(), ipfound+ currentUrl);
            // Three outcomes reach the result below: "nomessaggi" counts as success, "success"
            // sends the list and then succeeds, and anything else becomes "failed" and asks for a
            // retry.
            if(success.equals("nomessaggi")){
                success="success";
            }else if(success.equals("success")){
                if (messaggi != null) {
                    int index=0;
                    int count=messaggi.length();
                    SmsManager smsManager=SmsManager.getDefault();
                    while(index<count){
                        try {
                            JSONObject messaggio=messaggi.getJSONObject(index);
                            SMSItem smsItem = new SMSItem(
                                    null,
                                    messaggio.getString("id"),
                                    messaggio.getString("canale"),
                                    messaggio.getString("testomessaggio"),
                                    "(CicloSMS) Scaricato",
                                    "0",
                                    null,
                                    messaggio.getString("iuteid"),
                                    messaggio.getString("datamessaggio")
                            );

                            // The row id returned by the insert becomes the item's local id, and
                            // it is what both receivers get in the "idsmsitem" extra.
                            long lastItemId = innerDb.addSmsItem(smsItem);
                            smsItem.setIdSmsItem(String.valueOf(lastItemId));

                            Intent intentS = new Intent(getApplicationContext(), SMSSentReceiver.class);
                            intentS.putExtra("idsmsitem", String.valueOf(lastItemId));
                            intentS.putExtra("from","lazysms");

                            Intent intentD = new Intent(getApplicationContext(), SMSDeliveredReceiver.class);
                            intentD.putExtra("idsmsitem", String.valueOf(lastItemId));
                            intentD.putExtra("from","lazysms");

                            // Android treats PendingIntents that differ only in extras as the same
                            // one, and with flags 0 it would hand back an earlier message's intent
                            // with its old id; random request codes keep each message's intents
                            // apart.
                            Random generator = new Random();

                            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), generator.nextInt(), intentS, 0);
                            PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), generator.nextInt(), intentD, 0);

                            SMSAnswer currentAnswer = new SMSAnswer(
                                    null,
                                    smsItem.getIdSmsItemPB(),
                                    messaggio.getString("canale"),
                                    messaggio.getString("testomessaggio"),
                                    "(CicloSMS) Invio in corso",
                                    smsItem.getIdSmsItem(),
                                    smsItem.getUtPosiz(),
                                    smsItem.getDateTime()
                            );

                            // The answer is stored and its id written onto the item before
                            // sending, because SMSDeliveredReceiver reaches the answer only
                            // through the item's stored answer id.
                            smsItem.setIdSmsAnswer(String.valueOf(innerDb.addSmsAnswer(currentAnswer)));
                            innerDb.updateSmsItem(smsItem);
                            smsManager.sendTextMessage(
                                    messaggio.getString("canale"),
                                    null,
                                    messaggio.getString("messaggio"),
                                    sentPI,
                                    deliveredPI);

                            index++;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                    }


                }

            }else{
                success="failed";
            }

            // Result.retry lets WorkManager run the worker again later; Result.success ends this
            // run.
            return success.equals("success") ? Result.success() : Result.retry();

    }

    public String getRedirectLink(Context ctx){
        JSONObject response=null;

        // Each call builds and stops its own queue. RequestFuture makes the request synchronous,
        // which blocks the worker thread that WorkManager runs off the main thread.
        RequestQueue requestQueue= Volley.newRequestQueue(ctx);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // A null body makes Volley send this as a GET; the reply's "ip" field, trimmed, is the
        // host prefix.
        JsonObjectRequest request =new JsonObjectRequest(Helper.getRedirectLink(),null,future,future);
        requestQueue.add(request);
        String result = "";

        try {
            // An interrupt, a request error and the 60-second timeout all leave response null.
            response = future.get(60L,TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.d("LazySmsWorker", "interrupted");

        } catch (ExecutionException e) {
            Log.d("LazySmsWorker", "execution");

        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        requestQueue.stop();

        // No response (timeout or error): return the empty link
        if (response == null) {
            return result;
        }

        Log.d("LazySmsWorker", response.toString());
        try {
            result=response.getString("ip").trim();

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Posts params to url and returns the server's "result" string. It returns "failed" when no
     * response arrives within 60 seconds, and null when the reply has no "result" field.
     */
    public String checkLazySms(Context ctx, String url){
        JSONObject response=null;

        RequestQueue requestQueue= Volley.newRequestQueue(ctx);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request =new JsonObjectRequest(url,new JSONObject(params),future,future);
        requestQueue.add(request);
        String result=null;
        messaggi=null;

        try {
            response = future.get(60L,TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.d("LazySmsWorker", "interrupted");

        } catch (ExecutionException e) {
            Log.d("LazySmsWorker", "execution");

        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        requestQueue.stop();

        if (response == null) {
            return "failed";
        }

        try {
            result=response.getString("result");

            if(result.equals("success")){
                messaggi = response.getJSONArray("messaggi");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Sends with no sent or delivered callbacks, so no receiver updates any stored row.
     */
    private void sendSmsNow(String canale, String messaggio) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(canale, null, messaggio, null, null);
    }

}
