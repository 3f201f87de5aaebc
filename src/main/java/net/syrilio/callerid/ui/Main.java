/*
 * Builds the main screen. A toolbar sits above a two-page ViewPager holding the call list and the
 * contact list, and a TabLayout takes its tab titles from the pager. The options menu opens the
 * search, black list and settings screens. Creating the activity also starts MyService, in the
 * foreground form on API 26 and above.
 */
package net.syrilio.callerid.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import net.syrilio.callerid.R;
import net.syrilio.callerid.services.MyService;
import net.syrilio.callerid.ui.fragments.ListCalls;
import net.syrilio.callerid.ui.fragments.ListContacts;

/**
 * Main screen: call history and contacts in two tabs; the menu opens search, black list and
 * settings. Starts the caller-ID service.
 */
public class Main extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);

        ViewPager pager = findViewById(R.id.main_pager);
        // getItem is asked only when the fragment manager has no fragment yet for that position.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is calls. Every other position, which with a count of 2 means only 1,
                // is contacts.
                if (position == 0) return new ListCalls().setActivity(Main.this);
                return new ListContacts().setActivity(Main.this);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getString(position == 0 ? R.string.screens_tab_calls : R.string.screens_tab_contacts);
            }
        });
        TabLayout tabs = findViewById(R.id.main_tabs);
        // setupWithViewPager takes the tab labels from getPageTitle.
        tabs.setupWithViewPager(pager);

        Intent service = new Intent(this, MyService.class);
        // From API 26, a service started from here must be started with startForegroundService.
        // The service is then expected to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            startActivity(new Intent(this, SearchNumber.class));
        } else if (id == R.id.menu_blacklist) {
            startActivity(new Intent(this, BlackList.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, Settings.class));
        } else {
            // Items not handled here go to the default handling. Handled ones return true to
            // consume the click.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
