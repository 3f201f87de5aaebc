/*
 * Spinner adapter for dialling codes that builds its rows from MainUtils.getNumberCode tables by
 * position, not from the array passed to the constructor. The closed spinner shows the table 0
 * value. The drop-down rows show table 0 in brackets, followed by table 2. The context must be an
 * Activity because both views cast it to get an inflater.
 */
package net.syrilio.callerid.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.syrilio.callerid.R;
import net.syrilio.callerid.util.MainUtils;

public class PhoneCode extends ArrayAdapter<String> {

    private String[] code;
    private Context context;

    public PhoneCode(Context context, String[] code) {
        super(context, R.layout.adapter_spinner_item, code);
        this.code = code;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows get the longer bracketed label.
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        row = inflater.inflate(R.layout.adapter_spinner_phonecode, parent, false);
        ((TextView) row.findViewById(R.id.country_name)).setText(MainUtils.getNumberCode(0)[position]);
        return row;
    }

    /**
     * Example: position 3 shows "(" + table0[3] + ") " + table2[3], at text size 18.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View row;
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        row = inflater.inflate(R.layout.adapter_spinner_phonecode, parent, false);
        ((TextView) row.findViewById(R.id.country_name)).setText("(" + MainUtils.getNumberCode(0)[position] + ") " + MainUtils.getNumberCode(2)[position]);
        ((TextView) row.findViewById(R.id.country_name)).setTextSize(18);

        return row;
    }
}
