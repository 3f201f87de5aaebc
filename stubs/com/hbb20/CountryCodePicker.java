// Stand-in for the country code picker view of the "ccp" library (com.hbb20.CountryCodePicker),
// whose pre-androidx releases no registry serves: a spinner of a few countries' calling codes that
// watches a registered number field, joins code and number digits in getFullNumber(), and reports
// the number's validity (judged by libphonenumber) whenever it changes.
package com.hbb20;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class CountryCodePicker extends Spinner {

    /**
     * Only five countries are offered, unlike the library's picker, which lists every country; a
     * Spinner selects position 0, here "375", until another is chosen.
     */
    private static final String[] NAMES = {"BY", "RU", "UA", "US", "DE"};
    private static final String[] CODES = {"375", "7", "380", "1", "49"};

    public interface PhoneNumberValidityChangeListener {
        void onValidityChanged(boolean isValidNumber);
    }

    private EditText carrierNumberEditText;
    private PhoneNumberValidityChangeListener validityListener;
    private Boolean reportedValidity;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String[] items = new String[CODES.length];
        for (int i = 0; i < CODES.length; i++) {
            items[i] = NAMES[i] + " +" + CODES[i];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkValidity();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public String getFullNumber() {
        String number = carrierNumberEditText == null ? "" : carrierNumberEditText.getText().toString();
        return CODES[getSelectedItemPosition()] + number.replaceAll("\\D", "");
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidity();
            }
        });
        checkValidity();
    }

    public void setPhoneNumberValidityChangeListener(PhoneNumberValidityChangeListener listener) {
        validityListener = listener;
    }

    private void checkValidity() {
        if (validityListener == null || carrierNumberEditText == null) {
            return;
        }
        boolean valid;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            valid = util.isValidNumber(util.parse("+" + getFullNumber(), null));
        } catch (NumberParseException e) {
            valid = false;
        }
        if (reportedValidity == null || reportedValidity != valid) {
            reportedValidity = valid;
            validityListener.onValidityChanged(valid);
        }
    }
}
