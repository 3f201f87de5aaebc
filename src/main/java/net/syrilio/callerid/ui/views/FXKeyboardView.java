/*
 * A vertical LinearLayout that inflates the dial-pad layout into itself and wires twelve key
 * buttons and a delete button to one number field. Each key appends its own label and reports that
 * key. Delete trims one character and reports an empty string, and setAll replaces the whole text.
 * Every report also passes the current full text as the second argument to the listener set with
 * setNumberCallBack, if there is one.
 */
package net.syrilio.callerid.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syrilio.callerid.R;

/**
 * Dial pad: the keys build a number shown in the view's own field, and every change is reported
 * through onNumberCallBack.
 */
public class FXKeyboardView extends LinearLayout {

    public interface onNumberCallBack {
        void onNumberClickWith(String number, String textNumber);
    }

    /**
     * Each listed key appends whatever its button label says.
     */
    private static final int[] KEYS = {R.id.fxk_key_0, R.id.fxk_key_1, R.id.fxk_key_2, R.id.fxk_key_3,
            R.id.fxk_key_4, R.id.fxk_key_5, R.id.fxk_key_6, R.id.fxk_key_7, R.id.fxk_key_8,
            R.id.fxk_key_9, R.id.fxk_key_star, R.id.fxk_key_hash};

    private TextView textNumber;
    private onNumberCallBack callBack;

    public FXKeyboardView(Context context) {
        this(context, null);
    }

    public FXKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaching to this view makes the layout's views its children, so findViewById below
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.view_fxkeyboard, this, true);
        textNumber = findViewById(R.id.fxk_number);

        for (int id : KEYS) {
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = ((Button) v).getText().toString();
                    textNumber.append(key);
                    notifyNumber(key);
                }
            });
        }

        findViewById(R.id.fxk_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence text = textNumber.getText();
                // On an empty field, delete does nothing and no report is sent.
                if (text.length() > 0) {
                    textNumber.setText(text.subSequence(0, text.length() - 1));
                    notifyNumber("");
                }
            }
        });
    }

    public void setNumberCallBack(onNumberCallBack callBack) {
        this.callBack = callBack;
    }

    public void setAll(String number) {
        textNumber.setText(number);
        // Here the first argument is the whole new number rather than a single key.
        notifyNumber(number);
    }

    private void notifyNumber(String number) {
        if (callBack != null) {
            callBack.onNumberClickWith(number, textNumber.getText().toString());
        }
    }
}
