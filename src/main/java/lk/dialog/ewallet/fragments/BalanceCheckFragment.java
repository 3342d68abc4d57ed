/*
 * Shows the customer's wallet balance and opens a mini statement. onCreateView first shows the
 * last balance kept in the application object. Each onResume fades the views back in and, when a
 * mobile number is stored, fetches the current balance with a GET request whose callback runs
 * handleBalanceResponse. A status of 5 updates both the text and the application's stored balance;
 * other outcomes show an error, sign out on 401, or clear the stored user data when no number
 * exists. onPause hides the views so the next onResume can fade them in again.
 */
package lk.dialog.ewallet.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.text.DecimalFormat;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;

import org.json.JSONObject;

public class BalanceCheckFragment extends Fragment implements View.OnClickListener {

    private MainApplication app;

    private TextView balanceText;
    private TextView miniStatementButton;
    private TextView phoneText;
    private MiniStatementFragment miniStatementFragment;
    /**
     * Always two decimals and no grouping, so 1234.5 shows as "1234.50" and 7 as "7.00".
     */
    private DecimalFormat format = new DecimalFormat("0.00");

    @Override
    public void onPause() {
        super.onPause();
        // Hidden here so that showViewsWithAnimation in onResume() can fade the views back in.
        this.hideViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.showViewsWithAnimation();
        // The balance is requested on every resume, not once per view, so returning from the mini
        // statement refreshes it.
        this.fetchBalance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_balance_check, container, false);
        RelativeLayout toolbar = (RelativeLayout) v.findViewById(R.id.toolbar);
        this.setupToolbar(toolbar,getString(R.string.balance_check),R.drawable.ic_balance_check_white);
        this.app = (MainApplication) getActivity().getApplication();
        this.balanceText = (TextView) v.findViewById(R.id.tvBalance);
        this.miniStatementButton = (TextView) v.findViewById(R.id.tvButton);
        this.miniStatementButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				app.trackEvent("Balance Check", "Click on Mini Statement");
				openMiniStatement();
			}
		});
        this.phoneText = (TextView) v.findViewById(R.id.textViewPhoneNumber);
        this.phoneText.setText(this.app.getMobileNumber());
        // Shows the value left by the last successful fetch until the new response arrives.
        this.balanceText.setText(this.format.format(this.app.balance));
        return v;
    }

    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(icon);
        ((RelativeLayout) toolbar.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvButton:
                startActivity(new Intent(getActivity(), MiniStatementFragment.class));
                return;
            default:
                return;
        }
    }

    /**
     * Only a status of 5 in a successful response counts as a valid balance. Any other status
     * shows 0.0 and a status-specific error. A JSON failure, or an HTTP failure other than 401,
     * falls through to the generic error dialog, whose button also pops this screen off the back
     * stack.
     */
    private void handleBalanceResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                // Expects result.data.getSubscriberBalanceResponse.return to hold status and
                // availableAmount; any missing key throws, and the catch below handles it.
                JSONObject jsonRoot = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data");
                JSONObject balanceObject = jsonRoot.getJSONObject("getSubscriberBalanceResponse").getJSONObject("return");
                int status = balanceObject.getInt("status");

                if (status == 5) {
                    double balanceValue = balanceObject.getDouble("availableAmount");
                    this.balanceText.setText(this.format.format(balanceValue));
                    // Stored on the application so the next onCreateView can show it before any
                    // fetch completes.
                    this.app.balance = balanceValue;
                    return;
                } else {
                    // String.valueOf gives "0.0", not the two-decimal "0.00" that the formatter
                    // produces.
                    this.balanceText.setText(String.valueOf(0.0));
                    DialogUtils.showCallError(getActivity(), status);
                    return;
                }
            } catch (Exception e) {
                // Execution continues past the if/else to the generic error dialog.
                e.printStackTrace();
            }
        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }
        DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Posts two delayed fades, the container at 110 ms and the button at 310 ms, so they appear
     * 200 ms apart, each fading over 500 ms.
     */
    private void showViewsWithAnimation() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view can be destroyed before the delay ends, so each runnable checks it
                // again.
                if (getView() == null) return;
                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.anim_container1);
                layout.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 110);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                TextView button = (TextView) getView().findViewById(R.id.tvButton);

                button.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(button);

            }
        }, 310);

    }

    /**
     * INVISIBLE keeps the views' layout space, so fading them back in does not shift the screen.
     */
    private void hideViews() {
        View layout = getView().findViewById(R.id.anim_container1);

        View button = getView().findViewById(R.id.tvButton);

        layout.setVisibility(View.INVISIBLE);

        button.setVisibility(View.INVISIBLE);

    }

    private void fetchBalance() {
        // With no stored phone number, no request is made. The PIN, saved number and push token are
        // cleared instead.
        if (this.app.getMobileNumber().length() > 0) {
            try {
                // The response is handed to handleBalanceResponse through the callback below.
                ApiRequest apiRequest = new ApiRequest("https://api.wallet.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
                new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        handleBalanceResponse(response);
                    }
                }).execute();
                // Both returns skip clearUserData, which runs only when the stored number is
                // empty.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        this.clearUserData();
    }

    private void clearUserData() {
        AppPreferences prefs = new AppPreferences(getActivity());
        this.app.setPin("");
        prefs.setPhoneNumber("");
        prefs.setPushToken("");
    }

    /**
     * One child fragment instance is reused across clicks. It replaces the content of
     * fragment_container and goes on the back stack, so Back returns here.
     */
    private void openMiniStatement() {
        if (this.miniStatementFragment == null) {
            this.miniStatementFragment = new MiniStatementFragment();
        }
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, this.miniStatementFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
