/*
 * Shows the wallet balance and the list of saved frequently used accounts, and lets the user add,
 * edit or pay one of them. onCreateView binds the views and the application object, and onResume
 * uses them: it schedules the list's fade-in and starts two separate HTTP requests. Each request's
 * ApiTask callback hands its response to handleBalanceResponse or handleContactsResponse, which
 * fill the balance text and the list adapter. Tapping a row opens an edit dialog, and the
 * adapter's selection callback opens a payment screen chosen by the account's transaction type
 * code. Adding or changing an account calls loadCommonNumbers again, so the list is rebuilt from
 * the server each time.
 */
package lk.dialog.ewallet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.adapter.FrequentNumberAdapter;
import lk.dialog.ewallet.model.AccountInfo;
import lk.dialog.ewallet.dialogs.AddAccountDialog;
import lk.dialog.ewallet.dialogs.EditAccountDialog;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrequentNumbersFragment extends Fragment
    implements View.OnClickListener, AdapterView.OnItemClickListener, FrequentNumberAdapter.OnNumberSelectedListener
{

    /**
     * Set in onCreateView and written by the balance handler; the lifecycle calls onCreateView
     * before onResume, so it exists before any request is sent.
     */
    private TextView balanceView;
    /**
     * Shared application object whose balance field carries the last known balance between
     * screens.
     */
    private MainApplication app;
    private ListView listView;
    /**
     * Always two decimals, so a balance of 1234.5 shows as "1234.50" and 7 shows as "7.00".
     */
    private DecimalFormat balanceFormat = new DecimalFormat("0.00");

    /**
     * Fills the shared toolbar layout: title, icon, a back button that leaves this screen, and the
     * add button that opens the add-account dialog.
     */
    private void setupToolbar(RelativeLayout view, String titleText, int iconResource)
    {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(titleText);
        ((ImageView) view.findViewById(R.id.ivImage)).setBackgroundResource(iconResource);
        ((RelativeLayout) view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Returns to the previous back-stack entry, which removes this screen.
                getFragmentManager().popBackStack();

            }
        });
        RelativeLayout addLayout = (RelativeLayout) view.findViewById(R.id.add);
        addLayout.setVisibility(View.VISIBLE);
        addLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showAddNumberDialog();

            }
        });
    }

    /**
     * Reads result.data.getSubscriberBalanceResponse.return from the body. For example, status 5
     * with availableAmount 250.5 shows "250.50" and stores 250.5 in app.balance.
     */
    private void handleBalanceResponse(ApiResponse response)
    {
        if (response.isSuccessful())
        {
            try
            {
                // Any missing key or malformed body throws a JSONException here or in the chain
                // below, which lands in the catch.
                JSONObject responseJson = new JSONObject(response.getBody());
                JSONObject accountInfo = responseJson
                        .getJSONObject("result")
                        .getJSONObject("data")
                        .getJSONObject("getSubscriberBalanceResponse")
                        .getJSONObject("return");
                int status = accountInfo.getInt("status");
                // status 5 carries the available balance
                if (status == 5)
                {
                    double balance = accountInfo.getDouble("availableAmount");
                    balanceView.setText(balanceFormat.format(balance));
                    app.balance = balance;
                }
                else
                {
                    // Any status other than 5 shows "0.0", which is one decimal rather than
                    // balanceFormat's two. It leaves app.balance unchanged.
                    balanceView.setText(String.valueOf(0.0));
                    // The status value is passed on so the dialog can reflect the service's own
                    // code.
                    DialogUtils.showCallError(getActivity(), status);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The only button on this dialog dismisses it and also leaves the screen, because
                // no balance could be read.
                DialogUtils.showErrorWithListener(getActivity(),
                        getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        });
            }
        }
        else
        {
            int responseCode = response.getStatusCode();
            // A 401 goes to the application's unauthorized handling instead of the error dialog
            // that every other failed status gets.
            if (responseCode == 401)
            {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            }
            else
            {
                DialogUtils.showErrorWithListener(getActivity(),
                        getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        });
            }
        }
    }

    /**
     * Builds the list from result.data[0].accountInfoList and installs a new adapter. An empty
     * array gives an empty list. A failed response other than 401 shows no message, and the list
     * stays empty because loadCommonNumbers cleared it.
     */
    private void handleContactsResponse(ApiResponse response)
    {
        if (response.isSuccessful())
        {
            try
            {
                JSONObject responseJson = new JSONObject(response.getBody());
                // Only the first element of the data array is read; an empty data array throws and
                // is caught below.
                JSONArray accountsArray = responseJson.getJSONObject("result").getJSONArray("data").getJSONObject(0).getJSONArray("accountInfoList");
                int size = accountsArray.length();
                List<AccountInfo> accounts = new ArrayList<AccountInfo>();
                // Each entry must carry all seven fields. If any is missing, getString or getInt
                // throws, and the whole list is dropped rather than partly shown.
                for (int i = 0; i < size; i++)
                {
                    AccountInfo accountInfo = new AccountInfo();
                    JSONObject account = accountsArray.getJSONObject(i);
                    accountInfo.setAccountAlias(account.getString("accountAlias"));
                    accountInfo.setAccountNumber(account.getString("accountNumber"));
                    accountInfo.setTxTypeCode(account.getString("txTypeCode"));
                    // getInt accepts a number or a numeric string; any other value throws.
                    accountInfo.setProviderId(account.getInt("providerId"));
                    accountInfo.setProviderName(account.getString("providerName"));
                    accountInfo.setProviderType(account.getString("providerType"));
                    accountInfo.setProviderDomain(account.getString("providerDomain"));
                    accounts.add(accountInfo);
                }

                FrequentNumberAdapter adapter = new FrequentNumberAdapter(getActivity(), accounts);
                // Routes the adapter's selection callback to onItemSelected, while row taps go to
                // onItemClick.
                adapter.setOnNumberSelectedListener(this);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
            }
        }
        else
        {
            int responseCode = response.getStatusCode();
            if (responseCode == 401)
            {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            }
        }
    }

    private void showListWithAnimation()
    {
        // Show the list after a short delay with a fade-in
        final Handler handler = new Handler();
        // The list was made invisible in onPause(). It reappears 110 ms after this is posted and fades
        // in over 500 ms. This is scheduled independently of the data requests.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(listView);
            }
        }, 110);
    }

    /**
     * Only requests with a non-empty session token. Otherwise it calls clearUserData, which
     * blanks the stored PIN, phone number and push token.
     */
    private void loadBalance()
    {
        if (app.getSessionToken().length() > 0)
        {
            try
            {
                // A GET with the X-Service header. ApiTask runs it and delivers the response to
                // the callback, which passes it to handleBalanceResponse.
                ApiRequest request =
                        new ApiRequest("https://mobileapp.wallet.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));

                ApiTask apiTask = new ApiTask(getActivity(), request, new ApiCallback()
                {

                    @Override
                    public void onResponse(ApiResponse response)
                    {
                        handleBalanceResponse(response);
                    }
                });
                apiTask.execute();
            }
            catch (Exception e)
            {
                // Failures in building or starting the request are only printed, so the balance
                // view keeps the value set in onCreateView.
                e.printStackTrace();
            }
        }
        else
        {
            clearUserData();
        }
    }

    /**
     * Logs an analytics event, then shows the add dialog. Its callback reloads the list once an
     * account has been added.
     */
    private void showAddNumberDialog()
    {

        app.trackEvent("Frequently Used", "Add New");
        AddAccountDialog dialogFragment = new AddAccountDialog();
        dialogFragment.setAddedCallback(new AddAccountDialog.AddedCallback()
        {
            @Override
            public void onAccountAdded()
            {
                // reload contacts with new number
                loadCommonNumbers();
            }
        });
        dialogFragment.show(getFragmentManager(), "AddNumberDialogFragment");

    }

    /**
     * Blanks the stored PIN, phone number and push token.
     */
    private void clearUserData()
    {

        AppPreferences prefs = new AppPreferences(getActivity());
        // The PIN is cleared on the application object; the phone number and push token are
        // cleared in AppPreferences.
        app.setPin("");
        prefs.setPhoneNumber("");
        prefs.setPushToken("");
    }

    @Override
    public void onPause()
    {

        super.onPause();
        // Hidden here so that the fade-in scheduled by onResume starts from an invisible list.
        listView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume()
    {

        super.onResume();
        // The fade-in is posted first, and then both requests start. Their responses may arrive in
        // any order, since one handler touches only the balance and the other only the list.
        showListWithAnimation();
        loadBalance();
        loadCommonNumbers();

        // fb tracker
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(FrequentNumbersFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(FrequentNumbersFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The layout is inflated with attachToRoot false; the fragment manager adds the returned
        // view to the container.
        View rootView = inflater.inflate(R.layout.fragment_frequently_number, container, false);

        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.frequently_used_numbers), R.drawable.ic_frequently_bar);

        balanceView = (TextView) rootView.findViewById(R.id.tvBalance);
        // Needed by onResume and the handlers; it must be assigned here before loadBalance reads
        // the session token.
        app = (MainApplication) getActivity().getApplication();
        listView = (ListView) rootView.findViewById(R.id.listView);
        // Shows the last stored balance at once, so the field has a value before the balance
        // request answers.
        balanceView.setText(balanceFormat.format(app.balance));

        return rootView;
    }

    @Override
    public void onClick(View view)
    {

    }

    /**
     * Picks the payment screen by a case-insensitive match on the transaction type code. "TX_CTOB"
     * gives bill payment, "TX_CUBP" utility payment and "TX_CIMP" institute payment. Any other
     * code returns without navigating.
     */
    @Override
    public void onItemSelected(AccountInfo account)
    {
        Fragment fragment;
        if (account.getTxTypeCode().equalsIgnoreCase("TX_CTOB"))
        {
            fragment = new BillPaymentFragment2();
            ((BillPaymentFragment2) fragment).setBillSelection(account);
        }
        else if (account.getTxTypeCode().equalsIgnoreCase("TX_CUBP"))
        {
            fragment = new UtilityPaymentFragment();
            ((UtilityPaymentFragment) fragment).setSubscriber(account);
        }
        else if (account.getTxTypeCode().equalsIgnoreCase("TX_CIMP"))
        {
            fragment = new InstitutePaymentFragment2();
            ((InstitutePaymentFragment2) fragment).setBiller(account);
        }
        else
        {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The payment screen goes into the view whose id is that of getView()'s parent.
        transaction.replace(((ViewGroup) this.getView().getParent()).getId(), fragment);
        // With this on the back stack, pressing back brings this fragment back. Its view is then
        // recreated and onResume reloads the balance and list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Public entry point, called from onResume and after an account is added or changed.
     */
    public void loadCommonNumbers()
    {

        try
        {
            // Clears the current rows while the request is pending; if the request or parsing
            // fails, the list stays empty.
            listView.setAdapter(null);

            ApiRequest request =
                    new ApiRequest("https://mobileapp.wallet.example/api/v3/customer/accounts/common-numbers", ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));

            // The response is handed to handleContactsResponse, which installs the new adapter.
            ApiTask apiTask = new ApiTask(getActivity(), request, new ApiCallback()
            {

                @Override
                public void onResponse(ApiResponse response)
                {
                    handleContactsResponse(response);
                }
            });
            apiTask.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes the tapped row's AccountInfo from the adapter and opens the edit dialog for it. A
     * change reported by the dialog reloads the list from the server.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AccountInfo accountInfo = (AccountInfo) parent.getAdapter().getItem(position);
        EditAccountDialog dialog = new EditAccountDialog();
        dialog.setListener(new EditAccountDialog.Listener()
        {
            @Override
            public void onAccountChanged()
            {
                loadCommonNumbers();
            }
        });
        dialog.setAccount(accountInfo);
        dialog.show(getFragmentManager(), "UpdateNumberDialogFragment");
    }
}
