/*
 * Shows the hotline page of the support pager. A tap on dial now records an event and calls the
 * hotline, first asking for CALL_PHONE with request code 50 if it is not yet granted. onResume
 * records the screen only while the user-visible hint is set. setUserVisibleHint runs onResume
 * again when the page becomes visible while resumed, so a page created offscreen is recorded only
 * once it is shown.
 */
package lk.dialog.ewallet.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;

import android.support.v4.content.ContextCompat;

public class CustomerHotlineFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        // Tracking is skipped while getUserVisibleHint() is false. setUserVisibleHint() calls this
        // method again once the page becomes visible.
        if(!getUserVisibleHint())return;
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(CustomerHotlineFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(CustomerHotlineFragment.class.getSimpleName());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_customer_hotline, container,false);
        v.findViewById(R.id.textViewDialNow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event is recorded before the permission check, so it is logged even
                // when the call is never placed.
                MainApplication.getInstance().trackEvent("Customer support", "Hotline Dialing", "Click on dial now");
                callHotline();
            }
        });
        return v;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the code 50 that callHotline passes. CALL_PHONE is checked again before
            // ACTION_CALL starts the call, and a denial shows call_perm_denied.
            case 50: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:5550100"));
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showError(getActivity(),getString(R.string.call_perm_denied));
                }
                return;
            }
        }
    }

    /**
     * Calls at once when CALL_PHONE is held. Otherwise it requests the permission, and the call
     * then happens in onRequestPermissionsResult only if the user grants it.
     */
    private void callHotline(){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED)
        {
            String[] CALL_PERMISSION = {Manifest.permission.CALL_PHONE};
            requestPermissions(CALL_PERMISSION, 50);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:5550100"));
            startActivity(intent);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // repeat the resume tracking when the page becomes visible
        if(isVisibleToUser && isResumed()){
            onResume();
        }
    }
}
