/*
 * Turns each SMSItem into a row of the received_sms_item layout for the received-SMS list. getView
 * inflates a row only when the list has none to recycle, keeps its text views in a Holder set as
 * the row's tag, and then writes the sender, utPosiz, reading, body and time of the item at that
 * position.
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

public class SMSReceivedAdapter extends ArrayAdapter<SMSItem> {

    private Context context;
    private ArrayList<SMSItem> itemsList;

    private int topayNum;
    private double toPayAm;

    private Pref pref;

    public SMSReceivedAdapter(Context context, int resource, ArrayList<SMSItem> itemsList) {
        super(context, resource, itemsList);
        this.context = context;
        // ArrayAdapter keeps the very list passed to super, so items added through addAll also
        // land here and getView reads them by position.
        this.itemsList = itemsList;
        this.pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.received_sms_item, parent, false);

            holder = new Holder();

            holder.from = convertView
                    .findViewById(R.id.sms_item_from);
            holder.utposiz = convertView
                    .findViewById(R.id.sms_item_utposiz);
            holder.lettura = convertView
                    .findViewById(R.id.sms_item_lettura);
            holder.body = convertView
                    .findViewById(R.id.sms_item_body);
            holder.datetime = convertView
                    .findViewById(R.id.sms_item_datetime);

            convertView.setTag(holder);

        } else {
            // A recycled row already carries the Holder made when it was inflated, so the text
            // views are not looked up again.
            holder = (Holder) convertView.getTag();
        }

        SMSItem row = itemsList.get(position);
        // The labelled lines show the word null for a null field, since string concatenation
        // prints it so.
        holder.from.setText("Mittente: " + row.getSenderNumber());
        holder.utposiz.setText("Cod. Utente: " + row.getUtPosiz());
        holder.lettura.setText("Lettura rilevata: " + row.getLetturaRilevata());
        holder.body.setText("Messaggio: " + row.getSenderMessage());
        holder.datetime.setText(row.getDateTime());

        return convertView;
    }

    private class Holder {
        LinearLayout mainLinear;
        TextView from;
        TextView utposiz;
        TextView lettura;
        TextView body;
        TextView datetime;
    }

}
