/*
 * Turns each SMSAnswer into a row of the sent_sms_item layout for the sent-SMS list, following the
 * same view-holder pattern as the received-SMS adapter. A row is inflated only when none is
 * offered for reuse, its text views are kept in a Holder stored as the row's tag, and each call
 * writes the recipient, utPosiz, status, body and time of the answer at that position.
 */
package it.proxima.prowebsmsstation.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSSentAdapter extends ArrayAdapter<SMSAnswer> {

    private Context context;
    private ArrayList<SMSAnswer> itemsList;

    private int topayNum;
    private double toPayAm;

    private Pref pref;

    public SMSSentAdapter(Context context, int resource, ArrayList<SMSAnswer> itemsList) {
        super(context, resource, itemsList);
        this.context = context;
        // The same list ArrayAdapter holds, so answers added with addAll are read from it by
        // position.
        this.itemsList = itemsList;
        this.pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sent_sms_item, parent, false);

            holder = new Holder();

            holder.from = convertView
                    .findViewById(R.id.sms_answer_from);
            holder.utposiz = convertView
                    .findViewById(R.id.sms_answer_utposiz);
            holder.status = convertView
                    .findViewById(R.id.sms_answer_status);
            holder.body = convertView
                    .findViewById(R.id.sms_answer_body);
            holder.datetime = convertView
                    .findViewById(R.id.sms_answer_datetime);

            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        SMSAnswer row = itemsList.get(position);
        holder.from.setText("Destinatario: " + row.getSentToNumber());
        holder.utposiz.setText("Cod. Utente: " + row.getUtPosiz());
        // Status is the only field here that differs from the received-SMS row; it shows the state
        // text stored on the answer.
        holder.status.setText("Stato messaggio: " + row.getStatus());
        holder.body.setText("Messaggio: " + row.getSentBody());
        holder.datetime.setText(row.getDateTime());

        return convertView;
    }

    private class Holder {
        LinearLayout mainLinear;
        TextView from;
        TextView utposiz;
        TextView status;
        TextView body;
        TextView datetime;
    }

}
