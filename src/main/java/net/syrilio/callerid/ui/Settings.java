/*
 * Shows the app's stored preferences and lets the user change them. Each switch or spinner reads
 * its current value from SettingsUtils and writes any change straight back through SettingsUtils.
 * Two links between controls are kept in the UI: the second switch is enabled only while getSOU is
 * true, and the default-SIM spinner is enabled only while isDual is true. Spinner choices are
 * stored as position indexes, so the order of items in each array is part of the stored format.
 * The color spinner uses MyCustomAdapter to show a color swatch beside each style name.
 */
package net.syrilio.callerid.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import net.syrilio.callerid.R;
import net.syrilio.callerid.util.SettingsUtils;

public class Settings extends BaseActivity {

    /**
     * Both label arrays are built in onCreate from string resources and stay null until then.
     */
    private String[] styleNames = null;
    private String[] sizeNames = null;
    /**
     * These colors run parallel to styleNames: position i pairs the i-th style label with the i-th
     * color. The adapter indexes both arrays by the same position.
     */
    final String[] color = {"#56789c","#38454d","#5ee161","#eedc16","#f60ed2"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        styleNames = new String[]{
                getResources().getString(R.string.style1),
                getResources().getString(R.string.style2),
                getResources().getString(R.string.style3),
                getResources().getString(R.string.style4),
                getResources().getString(R.string.style5)
        };

        sizeNames = new String[]{
                getResources().getString(R.string.size1),
                getResources().getString(R.string.size2),
                getResources().getString(R.string.size3)
        };

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.string29));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        // The permission help page opens in whichever app handles ACTION_VIEW for that address.
        Button go_permission = findViewById(R.id.go_permission);
        go_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://callerapp.example/permission.php")));
            }
        });

        Switch sSwitch1 = findViewById(R.id.s_switch1);
        final Switch sSwitch2 = findViewById(R.id.s_switch2);
        // The second switch starts enabled only when getSOU is already true, matching the rule the
        // first switch's listener keeps later.
        if(!SettingsUtils.getSOU(Settings.this)) {
            sSwitch2.setEnabled(false);
        }
        // Checked states are set before any listener is attached, so loading saved values does not
        // write them back.
        sSwitch1.setChecked(SettingsUtils.getSOU(Settings.this));
        sSwitch2.setChecked(SettingsUtils.getMU(Settings.this));
        // Turning the first switch on or off saves the value and also enables or disables the
        // second switch.
        sSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    SettingsUtils.setSOU(Settings.this,true);
                    sSwitch2.setEnabled(true);
                } else {
                    SettingsUtils.setSOU(Settings.this,false);
                    sSwitch2.setEnabled(false);
                }
            }
        });
        sSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    SettingsUtils.setMU(Settings.this,true);
                } else {
                    SettingsUtils.setMU(Settings.this,false);
                }
            }
        });

        Switch s_switch_b1s1 = findViewById(R.id.s_switch_b1s1);
        // isFullSearch is overloaded: the one-argument form reads the saved value and the
        // two-argument form stores it.
        s_switch_b1s1.setChecked(SettingsUtils.isFullSearch(Settings.this));
        s_switch_b1s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    SettingsUtils.isFullSearch(Settings.this,true);
                } else {
                    SettingsUtils.isFullSearch(Settings.this,false);
                }
            }
        });

        // The custom adapter draws a swatch with each label, using the color at the same index as
        // the style name.
        final MyCustomAdapter font_adapter = new MyCustomAdapter(Settings.this, R.layout.view_spinner_color_adapter, styleNames,color);
        font_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner calleridcolor = findViewById(R.id.callerid_color);
        calleridcolor.setAdapter(font_adapter);
        calleridcolor.setPrompt(getResources().getString(R.string.string79));
        // The saved index restores the selection, and the listener stores the newly selected
        // position back.
        calleridcolor.setSelection(SettingsUtils.CalleridDesing(Settings.this));
        calleridcolor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                SettingsUtils.CalleridDesing(Settings.this, selectedItemPosition);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        final ArrayAdapter<String> size_adapter= new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sizeNames);
        size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner calleridfontsize = findViewById(R.id.spinner4);
        calleridfontsize.setAdapter(size_adapter);
        calleridfontsize.setPrompt(getResources().getString(R.string.string80));
        // Font size is saved by position in sizeNames, so index 0 means the first size label.
        calleridfontsize.setSelection(SettingsUtils.CalleridFontsize(Settings.this));
        calleridfontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                SettingsUtils.CalleridFontsize(Settings.this, selectedItemPosition);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This spinner is looked up early because the dual-SIM listener below enables and disables
        // it.
        final Spinner default_sim = findViewById(R.id.spinner2);

        Switch is_dualsim = findViewById(R.id.is_dualsim);
        is_dualsim.setChecked(SettingsUtils.isDual(Settings.this));
        is_dualsim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    SettingsUtils.isDual(Settings.this,true);
                } else {
                    SettingsUtils.isDual(Settings.this,false);
                }
                // The spinner's enabled state comes from reading the setting back after writing
                // it, not from isChecked directly.
                if(SettingsUtils.isDual(Settings.this)) {
                    default_sim.setEnabled(true);
                } else {
                    default_sim.setEnabled(false);
                }
            }
        });

        // The stored default-SIM value is the position in this list, 0 to 3. Reordering the list
        // would change what saved values mean.
        String[] default_sim_items = {
                getResources().getString(R.string.string81),
                getResources().getString(R.string.string82),
                "SIM 1",
                "SIM 2"
        };
        ArrayAdapter<String> default_sim_adapter= new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,default_sim_items);
        default_sim_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        default_sim.setAdapter(default_sim_adapter);
        default_sim.setPrompt(getResources().getString(R.string.string83));
        default_sim.setSelection(SettingsUtils.getDefsim(Settings.this));
        default_sim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                SettingsUtils.setDefsim(Settings.this, selectedItemPosition);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The spinner's starting enabled state follows the saved dual-SIM setting, the same rule
        // the listener keeps.
        if(SettingsUtils.isDual(Settings.this)) {
            default_sim.setEnabled(true);
        } else {
            default_sim.setEnabled(false);
        }
    }


    /**
     * onResume adds nothing beyond the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // The toolbar's back arrow is routed to the normal back handling.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The adapter is an inner class, so it can use the activity's getLayoutInflater to build rows.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
        private String[] objects;
        private String[] color;

        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects, String[] color) {
            super(context, textViewResourceId, objects);
            // The arrays are kept as passed in. color needs at least as many entries as objects,
            // or getCustomView goes out of bounds.
            this.objects = objects; this.color = color; }

        /**
         * Dropdown rows come from getCustomView too, so both the closed spinner and its open list
         * show the swatch.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call, and its label and background are then set for
            // the given position.
            View view = inflater.inflate(R.layout.view_spinner_color_adapter, parent, false);
            TextView colorName = view.findViewById(R.id.colorName);
            FrameLayout colorView = view.findViewById(R.id.colorView);
            colorName.setText(objects[position]);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // every entry in color must be a valid color string.
            colorView.setBackgroundColor(Color.parseColor(color[position]));
            return view; }
    }
}
