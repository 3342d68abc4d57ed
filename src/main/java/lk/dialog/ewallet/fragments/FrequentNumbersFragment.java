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

import lib.http.api.client.ApiHeader;
import lib.http.api.client.ApiRequest;
import lib.http.api.client.ApiResponse;
import lib.http.api.client.ApiTask;
import lib.http.api.client.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the balance and the list of frequently used numbers. Tapping a row opens the edit dialog.
 * The adapter's selection callback opens a payment screen chosen by the account's transaction
 * type.
 */
public class FrequentNumbersFragment extends Fragment
    implements View.OnClickListener, AdapterView.OnItemClickListener, FrequentNumberAdapter.OnNumberSelectedListener
{

    private TextView balanceView;
    private MainApplication app;
    private ListView listView;
    private DecimalFormat balanceFormat = new DecimalFormat("0.00");

    /**
     * Unlike the other screens' toolbars, this one also makes the add button visible and opens the
     * add-number dialog from it.
     */
    private void setupToolbar(RelativeLayout view, String titleText, int iconResource)
    {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(titleText);
        ((ImageView) view.findViewById(R.id.ivImage)).setBackgroundResource(iconResource);
        ((RelativeLayout) view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                r().e();

            }
        });
        RelativeLayout addLayout = (RelativeLayout) view.findViewById(R.id.add);
        addLayout.setVisibility(View.VISIBLE);
        addLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                showAddNumberDialog();

            }
        });
    }

    /**
     * Expects the balance at result.data.getSubscriberBalanceResponse.return. A missing key or a
     * non-JSON body falls into the catch and shows the service error dialog. A 401 goes to the
     * application's unauthorized handling instead of a dialog.
     */
    private void handleBalanceResponse(ApiResponse response)
    {
        if (response.isSuccessful())
        {
            try
            {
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
                    // Kept on the application, so the next onCreateView shows this value before a
                    // new response arrives.
                    app.availableBalance = balance;
                }
                else
                {
                    // Any status other than 5 shows "0.0", which is one decimal rather than
                    // balanceFormat's two. It leaves app.availableBalance unchanged.
                    balanceView.setText(String.valueOf(0.0));
                    DialogUtils.showStatusErrorDialog(f(), status);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                DialogUtils.showErrorDialog(f(),
                        d(R.string.ez_cash_service_error), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                r().e();
                            }
                        });
            }
        }
        else
        {
            int responseCode = response.getStatusCode();
            if (responseCode == 401)
            {
                MainApplication.getInstance().handleUnauthorized(f());
            }
            else
            {
                DialogUtils.showErrorDialog(f(),
                        d(R.string.ez_cash_service_error), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                r().e();
                            }
                        });
            }
        }
    }

    /**
     * Reads only the first element of result.data. Every key read per entry is required, so one
     * missing field aborts the whole parse. When that happens the list keeps the null adapter set
     * by loadCommonNumbers. Non-401 failures show no message.
     */
    private void handleContactsResponse(ApiResponse response)
    {
        if (response.isSuccessful())
        {
            try
            {
                JSONObject responseJson = new JSONObject(response.getBody());
                JSONArray accountsArray = responseJson.getJSONObject("result").getJSONArray("data").getJSONObject(0).getJSONArray("accountInfoList");
                int size = accountsArray.length();
                List<AccountInfo> accounts = new ArrayList<AccountInfo>();
                for (int i = 0; i < size; i++)
                {
                    AccountInfo accountInfo = new AccountInfo();
                    JSONObject account = accountsArray.getJSONObject(i);
                    accountInfo.setAccountAlias(account.getString("accountAlias"));
                    accountInfo.setAccountNumber(account.getString("accountNumber"));
                    accountInfo.setTxTypeCode(account.getString("txTypeCode"));
                    // org.json's getInt also accepts a numeric string here. A non-numeric value
                    // throws and ends the parse.
                    accountInfo.setProviderId(account.getInt("providerId"));
                    accountInfo.setProviderName(account.getString("providerName"));
                    accountInfo.setProviderType(account.getString("providerType"));
                    accountInfo.setProviderDomain(account.getString("providerDomain"));
                    accounts.add(accountInfo);
                }

                // A new adapter is built per response. Both listeners are set, because row clicks
                // edit and the adapter's selection callback pays.
                FrequentNumberAdapter adapter = new FrequentNumberAdapter(f(), accounts);
                adapter.setOnNumberSelectedListener(this);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            int responseCode = response.getStatusCode();
            if (responseCode == 401)
            {
                MainApplication.getInstance().handleUnauthorized(f());
            }
        }
    }

    private void showListWithAnimation()
    {
        // Show the list after a short delay with a fade-in
        final Handler handler = new Handler();
        // The list was made invisible in S(). It reappears 110 ms after this is posted and fades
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
     * Only requests with a non-empty session token. Otherwise it calls showNoAccountDialog, which
     * blanks the stored tokens.
     */
    private void loadBalance()
    {
        if (app.getSessionToken().length() > 0)
        {
            try
            {
                ApiRequest request =
                        new ApiRequest("https://mobileapp.wallet.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));

                ApiTask apiTask = new ApiTask(f(), request, new ApiCallback()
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
                e.printStackTrace();
            }
        }
        else
        {
            showNoAccountDialog();
        }
    }

    private void showAddNumberDialog()
    {

        app.trackEvent("Frequently Used", "Add New");
        AddAccountDialog dialogFragment = new AddAccountDialog();
        dialogFragment.setAddedCallback(new AddAccountDialog.AddedCallback()
        {
            @Override
            public void onNumberAdded()
            {
                // reload contacts with new number
                loadCommonNumbers();
            }
        });
        dialogFragment.show(r(), "AddNumberDialogFragment");

    }

    /**
     * Shows no dialog. It blanks the in-memory session token and both saved tokens.
     */
    private void showNoAccountDialog()
    {

        AppPreferences prefs = new AppPreferences(f());
        app.setSessionToken("");
        prefs.setSavedToken("");
        prefs.setSavedRefreshToken("");
    }

    @Override
    public void S()
    {

        super.S();
        listView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void T()
    {

        super.T();
        // The list animation is scheduled before the two requests start. Each call issues both
        // requests again.
        showListWithAnimation();
        loadBalance();
        loadCommonNumbers();

        // fb tracker
        com.facebook.c0.g.b(f()).a(FrequentNumbersFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(FrequentNumbersFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_frequently_number, container, false);

        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.toolbar);
        setupToolbar(toolbar, d(R.string.frequently_used_numbers), R.drawable.ic_frequently_bar);

        balanceView = (TextView) rootView.findViewById(R.id.tvBalance);
        app = (MainApplication) f().getApplication();
        listView = (ListView) rootView.findViewById(R.id.listView);
        // Shows the last cached balance until handleBalanceResponse replaces it.
        balanceView.setText(balanceFormat.format(app.availableBalance));

        return rootView;
    }

    @Override
    public void onClick(View view)
    {

    }

    /**
     * Matches the type code case-insensitively. TX_CTOB goes to bill payment, TX_CUBP to utility
     * payment and TX_CIMP to institute payment. Any other code returns without opening a screen.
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
        FragmentTransaction transaction = r().a();
        // The payment screen goes into the view whose id is that of D()'s parent.
        transaction.a(((ViewGroup) this.D().getParent()).getId(), fragment);
        transaction.a((String) null);
        transaction.a();
    }

    /**
     * Clearing the adapter first removes the old rows while the request is pending. This runs
     * again after a number is added or updated.
     */
    public void loadCommonNumbers()
    {

        try
        {
            listView.setAdapter(null);

            ApiRequest request =
                    new ApiRequest("https://mobileapp.wallet.example/api/v3/customer/accounts/common-numbers", ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));

            ApiTask apiTask = new ApiTask(f(), request, new ApiCallback()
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
     * After an update the list is fetched again from the server, not patched locally.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AccountInfo accountInfo = (AccountInfo) parent.getAdapter().getItem(position);
        EditAccountDialog dialog = new EditAccountDialog();
        dialog.setListener(new EditAccountDialog.Listener()
        {
            @Override
            public void onNumberUpdated()
            {
                loadCommonNumbers();
            }
        });
        dialog.setAccount(accountInfo);
        dialog.show(r(), "UpdateNumberDialogFragment");
    }
}
