/*
 * Provides a start screen that guides the user through granting permissions and reports the
 * outcome to the hosting activity. The activity must implement onSomeEventListener, which is
 * checked when the fragment attaches. The go button opens the overlay-permission settings screen
 * if MainUtils.checkPermissionOverlay returns true. Otherwise it requests
 * MainUtils.PERMISSIONS_LIST if checkPermission returns true, and otherwise it sends event 101.
 * The exit button sends event 0.
 */
package net.syrilio.callerid.ui.fragments.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.syrilio.callerid.R;
import net.syrilio.callerid.ui.fragments.BaseFragment;
import net.syrilio.callerid.util.MainUtils;

/**
 * A simple {@link BaseFragment} subclass.
 */
public class Permissions extends BaseFragment {

    private onSomeEventListener someEventListener;
    private Activity activity;

    public Permissions() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with a message naming the
        // activity, rather than later on a button press.
        try {
            someEventListener = (onSomeEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_permissions, null);
        // The activity is cached so the click handlers can pass it to MainUtils and the permission
        // request.
        activity = getActivity();

        view.findViewById(R.id.perm_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainUtils.checkPermissionOverlay(activity)) {
                    // Request code 152 tags the result of the settings screen, which returns to
                    // this fragment.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())), 152);
                } else if (MainUtils.checkPermission(activity)){
                    // The request is made through the activity, so Android delivers the result
                    // with code 154 to the activity's callback, not to this fragment.
                    ActivityCompat.requestPermissions(activity, MainUtils.PERMISSIONS_LIST, 154);
                } else {
                    // Event 101 is sent only when neither check returns true.
                    someEventListener.someEvent(101, null);
                }
            }
        });

        view.findViewById(R.id.perm_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("sadasdasd");
                someEventListener.someEvent(0, null);
            }
        });

        return view;
    }

}
