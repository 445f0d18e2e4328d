/*
 * Sends one JSON POST to a server whose address is fetched first. go() asks the redirect link for
 * an "ip", prepends it to the stored URL and calls nextCall(), which posts params there. Each
 * outcome is sent as a local broadcast on the intent built from intentString, carrying "result"
 * plus "response" and "params", or "message" on failure. The progress dialog opened by go() stays
 * up across both requests and is closed by whichever callback ends the chain. Use the full
 * constructor, then setDialogString and setRequestTag, before go().
 */
package it.proxima.prowebsmsstation.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection {

    /**
     * Shared by every request from this class: a 60000 ms timeout, 0 retries and backoff
     * multiplier 1f, so a request that gets no answer fails once after a minute and reaches its
     * error listener.
     */
    public static DefaultRetryPolicy rp = new DefaultRetryPolicy(60000, 0, 1f);
    private HashMap<String, String> params;
    private String currentUrl;
    private Context con;
    private ProgressDialog dialog;
    private String dialogString;
    private ConnectionController CC;
    private Intent intent;
    private String requestTag;
    private boolean needProgressIndicator;
    private boolean internetAvailable;

    //Constructor for halting purposes
    public Connection() {
        // Only CC is set here, while params, con, dialog and intent stay null, so only haltByTag
        // and haltAll, which checks dialog for null, can run on such an instance.
        CC = ConnectionController.getInstance();
    }

    public Connection(HashMap<String, String> params, String currentUrl, Context con, String intentString, boolean needProgressIndicator) {

        // Connectivity is sampled once here; go() and nextCall() test this stored value, not the
        // state at the moment they are called.
        internetAvailable = Helper.isInternetAvailable(con);

        this.params = params;
        // params is kept by reference, so the caller's own map gains the "datetime" entry, which
        // is sent in the body and echoed back in the "params" extra.
        this.params.put("datetime", Helper.getDate(System.currentTimeMillis(),
                "dd-MM-yyyy HH:mm"));

        // Only the base link is prepended here; go() later prepends the returned ip, so the final
        // URL is ip + base link + path.
        this.currentUrl = Helper.getDbLink() + currentUrl;
        this.con = con;
        this.dialog = new ProgressDialog(con);
        this.dialog.setCancelable(false);
        this.needProgressIndicator = needProgressIndicator;
        this.CC = ConnectionController.getInstance();
        this.intent = new Intent(intentString);
        // This default is the tag haltAll cancels; after setRequestTag the request can be stopped
        // only through haltByTag with the new tag.
        this.requestTag = "GenericRequest";

        // Built only to log the body that nextCall() will send.
        JSONObject test = new JSONObject(params);

        Log.d("Connection", "Test JSON: " + test);
    }

    public void setDialogString(String dialogString) {
        this.dialogString	=	dialogString;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag	= requestTag;
    }

    public void notifyNoConnection() {

        Toast.makeText(con, "ProWeb SMS Station è attualmente offline. Verificare la connessione internet e riprovare", Toast.LENGTH_LONG).show();
        // Receivers of this action learn of the failure; the request's own intent is not broadcast
        // in this case, so its listeners get nothing.
        Intent rcv = new Intent("it.proxima.prowebmobile.connection.notavailable");
        LocalBroadcastManager.getInstance(con).sendBroadcast(rcv);

    }

    public void haltAll() {
        CC.cancelPendingRequests("GenericRequest");
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void haltByTag(String TAG) {
        CC.cancelPendingRequests(TAG);
    }

    public void nextCall() {
        if(!internetAvailable) {
            notifyNoConnection();
        } else {

            // A non-null JSONObject body makes Volley send this as a POST, with params as the JSON
            // body.
            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null) {

                                // A reply without a "result" key closes the dialog but broadcasts
                                // nothing.
                                if(response.has("result")) {

                                    try {
                                        intent.putExtra("result", response.getString("result"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    intent.putExtra("response", response.toString());
                                    // HashMap is Serializable, so the whole request map, datetime
                                    // included, travels with the reply.
                                    intent.putExtra("params", params);
                                    LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error ", "- " + error.getMessage());

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Failures reuse the same intent as success, so receivers tell them apart by
                    // the "volleyerror" result value.
                    intent.putExtra("result", "volleyerror");
                    intent.putExtra("message", "Error message: " + error.getMessage());
                    LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req, requestTag);
        }
    }

    /**
     * The redirect lookup sends an empty JSON body. nextCall() runs only when its "result" equals
     * "success" and it gives an "ip"; any other reply closes the dialog and is broadcast as a
     * failed request.
     */
    public void go() {

        if(!internetAvailable) {
            notifyNoConnection();
        } else {

            // dialogString must be set before this point; the dialog is not cancelable, so it
            // stays up until a callback dismisses it.
            if(needProgressIndicator) {
                dialog.setMessage(dialogString);
                dialog.show();
            }

            // The empty JSONObject body still makes the lookup a POST.
            JsonObjectRequest req = new JsonObjectRequest(Helper.getRedirectLink(), new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean forwarded = false;

                            if (response != null) {
                                if(response.has("result")) {
                                    try {
                                        // On success the dialog is left open, and nextCall()'s
                                        // listeners close it when the second request ends.
                                        if(response.getString("result").equals("success")) {
                                            // currentUrl keeps this prefix, so another successful
                                            // lookup on the same instance would prepend a second
                                            // ip.
                                            currentUrl = response.getString("ip") + currentUrl;
                                            nextCall();
                                            forwarded = true;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("Volley Response", response.toString());
                                }
                            }

                            // Reached for a null reply, a missing or non-"success" result, and a
                            // JSONException such as a missing "ip", because forwarded is set only
                            // after nextCall() runs.
                            if (!forwarded) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                intent.putExtra("result", "volleyerror");
                                // A null reply is written as the text "null" by string
                                // concatenation.
                                intent.putExtra("message", "Error message: redirect " + response);
                                LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error ", "- " + error.getMessage());

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    intent.putExtra("result", "volleyerror");
                    intent.putExtra("message", "Error message: " + error.getMessage());
                    LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req, requestTag);

        }
    }
}
