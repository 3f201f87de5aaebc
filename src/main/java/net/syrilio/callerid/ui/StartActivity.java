/*
 * Picks the first screen at launch and steps through the onboarding fragments in one container.
 * Without an accepted agreement, Agreement comes first. With a saved account number the app goes
 * straight to Main. Otherwise Permissions or Flashcall is shown. The fragments report back through
 * someEvent, and the permission request's answer arrives in onRequestPermissionsResult, which can
 * move on to Flashcall.
 */
package net.syrilio.callerid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.syrilio.callerid.R;
import net.syrilio.callerid.ui.fragments.BaseFragment;
import net.syrilio.callerid.ui.fragments.start.Agreement;
import net.syrilio.callerid.ui.fragments.start.Flashcall;
import net.syrilio.callerid.ui.fragments.start.Loader;
import net.syrilio.callerid.ui.fragments.start.Permissions;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;

/**
 * Launcher: agreement, permissions and account registration in turn; a saved account goes
 * straight to the main screen.
 */
public class StartActivity extends BaseActivity implements BaseFragment.onSomeEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // On recreation the fragment manager has already restored the fragment that was showing,
        // so the choice below is not made again.
        if (savedInstanceState != null) return;

        if (!PreferenceUtils.isAgreement(this)) {
            show(new Agreement());
        } else if (PreferenceUtils.getACNumber(this) != null) {
            show(new Loader());
            startActivity(new Intent(this, Main.class));
            finish();
        } else {
            showPermissionsOrNext();
        }
    }

    private void showPermissionsOrNext() {
        // Permissions is shown when either check returns true. Only when both return false does
        // the flow skip to Flashcall.
        if (MainUtils.checkPermissionOverlay(this) || MainUtils.checkPermission(this)) {
            show(new Permissions());
        } else {
            show(new Flashcall());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.start_container, fragment).commit();
    }

    @Override
    public void someEvent(int id, Object object) {
        // 100 records the accepted agreement before moving on, 101 goes to Flashcall and 0 closes
        // the launcher. Other ids do nothing.
        if (id == 100) {
            PreferenceUtils.isAgreement(this, true);
            showPermissionsOrNext();
        } else if (id == 101) {
            show(new Flashcall());
        } else if (id == 0) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions asks through this activity, so its answer (code 154) comes here.
        if (requestCode == 154 && !MainUtils.checkPermission(this) && !MainUtils.checkPermissionOverlay(this)) {
            someEvent(101, null);
        }
    }
}
