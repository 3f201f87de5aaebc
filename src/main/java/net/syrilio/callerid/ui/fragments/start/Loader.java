/*
 * Inflates a static loading layout and adds no listeners or events of its own.
 */
package net.syrilio.callerid.ui.fragments.start;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.syrilio.callerid.R;
import net.syrilio.callerid.ui.fragments.BaseFragment;

public class Loader extends BaseFragment {
    private Activity activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the fragment manager attaches the returned view to its container.
        View view = inflater.inflate(R.layout.fragment_loader, null);
        activity = getActivity();
        return view;
    }
}
