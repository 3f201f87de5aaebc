/*
 * Tapping the buy button calls Billing.purchase for "premium". Only when that returns true is
 * premium stored as on through PreferenceUtils. The result text then shows success or failure, and
 * the toolbar's back arrow closes the screen.
 */
package net.syrilio.callerid.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import billing.Billing;

import net.syrilio.callerid.R;
import net.syrilio.callerid.util.PreferenceUtils;

/**
 * Premium purchase. Premium is switched on only when the billing service reports a payment.
 */
public class Payment extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.screens_payment_title));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        final TextView result = findViewById(R.id.pay_result);
        findViewById(R.id.pay_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome is read from the return value on the click itself; no later callback
                // is used here.
                if (Billing.purchase("premium")) {
                    PreferenceUtils.ACPremium(Payment.this, true);
                    result.setText(R.string.screens_payment_done);
                } else {
                    result.setText(R.string.screens_payment_failed);
                }
                // The result line is made visible for both outcomes.
                result.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's navigation arrow.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
