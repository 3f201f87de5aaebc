/*
 * Base activity whose showToast lets subclasses show text as a long-duration toast.
 */
package net.syrilio.callerid.ui;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity {

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
