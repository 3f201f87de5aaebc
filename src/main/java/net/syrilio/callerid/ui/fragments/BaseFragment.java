/*
 * Base fragment holding the callback interface fragments use to report events.
 */
package net.syrilio.callerid.ui.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public interface onSomeEventListener{
        public void someEvent(int id, Object object);
    }
}
