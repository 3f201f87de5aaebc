/*
 * Shows the agreement screen of the start flow: a web page when the device is online, or a
 * fallback text otherwise, with accept and exit buttons. Both buttons report to the host activity
 * through onSomeEventListener, which onAttach requires the activity to implement.
 */
package net.syrilio.callerid.ui.fragments.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.syrilio.callerid.R;
import net.syrilio.callerid.ui.fragments.BaseFragment;
import net.syrilio.callerid.util.MainUtils;

public class Agreement extends BaseFragment {
    private Activity activity;
    private onSomeEventListener someEventListener;
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast fails at attach time, with a message naming the activity, instead of at the
        // first button press.
        try{
            someEventListener = (onSomeEventListener) activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, null);
        activity = getActivity();

        view.findViewById(R.id.ao_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept reports event id 100 with no payload; the host decides what follows.
                someEventListener.someEvent(100, null);
            }
        });
        view.findViewById(R.id.ao_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit reports event id 0 with no payload.
                someEventListener.someEvent(0, null);
            }
        });
        WebView webView = view.findViewById(R.id.web_ofe);
        TextView web_none = view.findViewById(R.id.web_none);

        // Offline, the page is never loaded and the text view takes its place.
        if(!MainUtils.isConnected()){
            web_none.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("https://app.example/ru/ofe.html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load each link it navigates to itself
                    // rather than handing it elsewhere.
                    return false;
                }
            });
        }

        return view;
    }
}
