/*
 * Handles the delivery report broadcast for an SMS sent with a delivered PendingIntent, such as
 * the ones LazySmsWorker builds. It finds the local SMSItem from the idsmsitem extra and reaches
 * the linked SMSAnswer through the item's stored answer id. It then stores a delivered or
 * not-delivered status and fills params for the server. Next it asks the redirect service for a
 * host, and only when that reply's result is success does it prefix currentUrl and post params
 * through updateAnswer. Both requests go through the ConnectionController queue and finish
 * asynchronously after onReceive returns.
 */
package it.proxima.prowebsmsstation.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSDeliveredReceiver extends BroadcastReceiver {
    private InnerDB innerDb;
    private String currentUrl;
    /**
     * These fields are refilled on every onReceive, and the asynchronous callbacks read currentUrl
     * and params later from this same receiver instance.
     */
    private HashMap<String, String> params;

    @Override
    public void onReceive(Context context, Intent intent) {
        innerDb=new InnerDB(context);
        params=new HashMap<>();
        SMSItem tmpItem;
        SMSAnswer tmpAnswer;

        // RESULT_OK marks the answer delivered and RESULT_CANCELED marks it not delivered; any
        // other result code leaves both the rows and the server untouched.
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                Log.d("SMSDeliveredReceiver","Sms successfully delivered: "+ intent.getStringExtra("idsmsitem"));

                // The extra holds the row id as a decimal string, so parseLong turns it back into
                // the key that addSmsItem returned.
                tmpItem=innerDb.getSmsItem(Long.parseLong(intent.getStringExtra("idsmsitem")));
                tmpAnswer=innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
                tmpAnswer.setStatus("Consegnato");
                innerDb.updateSmsAnswer(tmpAnswer);

                params.put("action","updateAnswer");
                params.put("idsmsanswerpb",tmpAnswer.getIdSmsAnswerPB());
                params.put("status",tmpAnswer.getStatus());
                params.put("utposiz",tmpAnswer.getUtPosiz());
                currentUrl=Helper.getDbLink()+"SMSStationControl.php";
                // The argument names the call to run once the redirect host is known.
                getRedirectLink("updateAnswer");

                break;
            case Activity.RESULT_CANCELED:
                Log.d("SMSDeliveredReceiver","Sms not delivered: "+ intent.getStringExtra("idsmsitem"));

                tmpItem=innerDb.getSmsItem(Long.parseLong(intent.getStringExtra("idsmsitem")));
                tmpAnswer=innerDb.getSmsAnswer(Long.parseLong(tmpItem.getIdSmsAnswer()));
                tmpAnswer.setStatus("Non consegnato");
                innerDb.updateSmsAnswer(tmpAnswer);

                params.put("action","updateAnswer");
                params.put("idsmsanswerpb",tmpAnswer.getIdSmsAnswerPB());
                params.put("status",tmpAnswer.getStatus());
                params.put("utposiz",tmpAnswer.getUtPosiz());
                currentUrl=Helper.getDbLink()+"SMSStationControl.php";
                getRedirectLink("updateAnswer");
                break;

        }
    }

    private void getRedirectLink(final String nextCall){

        JsonObjectRequest req=new JsonObjectRequest(Helper.getRedirectLink(), new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply with no result field, or with any result other than success, ends here,
                // and the answer update is never posted.
                if (response != null && response.has("result")) {
                    try {
                        if(response.getString("result").equals("success")){
                            // currentUrl already holds the path set in onReceive, so the host from
                            // "ip" goes in front of it.
                            currentUrl=response.getString("ip")+currentUrl;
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
                Log.e("Error ","- "+ error.getMessage());
            }
        }
        );
        // A 60-second timeout, zero retries and a backoff multiplier of 1 mean exactly one
        // attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1));
        ConnectionController.getInstance().addToRequestQueue(req, "registerAutoLetturaFromSms");
    }

    /**
     * Only "updateAnswer" is dispatched; any other name does nothing.
     */
    private void nextCall(String nextCall){
        if(nextCall.equals("updateAnswer")){
            updateAnswer();
        }
    }

    private void updateAnswer(){
        Log.d("SmsReceiver", "updateAnswer() - Request started...");
        JSONObject test = new JSONObject(params);
        Log.d("Connection", "Test JSON: " + test);
        // A non-null body makes Volley send this as a POST carrying action, idsmsanswerpb, status
        // and utposiz.
        JsonObjectRequest req=new JsonObjectRequest(currentUrl,new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null && response.has("result")) {
                        Log.d("SmsReceiver", "updateAnswer() - Request finished - Response: " + response.getString("result"));
                        if(response.getString("result").matches("success")){
                            Log.d("SentReceiver","UpdateAnswer: "+response.getString("result"));

                        }
                        // toString(4) pretty-prints the reply with four-space indentation.
                        VolleyLog.v("Response:%n %s", response.toString(4));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SmsReceiver", "updateAnswer() Volley Error - " + error.getMessage());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1));
        ConnectionController.getInstance().addToRequestQueue(req, "updateAnswer");
    }
}
