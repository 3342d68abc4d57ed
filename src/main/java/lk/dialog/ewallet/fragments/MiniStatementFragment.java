/*
 * Loads and shows the user's most recent wallet transactions as a list. Once the host activity
 * exists, loadMiniStatement checks the session token and the stored PIN. With both present it
 * posts a request for up to 20 transactions. Without a PIN it opens a PinEntryDialog and calls
 * itself again after a successful entry. The response reaches handleMiniStatement, which keeps
 * only entries with status 5 and gives them to a TransactionAdapter, or else shows the no-data
 * message. The list, message view and progress dialog are bound in onCreateView and shared by
 * these steps, so they must exist before loadMiniStatement runs.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.adapter.TransactionAdapter;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.model.Transaction;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiniStatementFragment extends Fragment  {

    /* Other Variables */
    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * Reads transactionDate as eight digits with no separators: digits 1-2 are the day, 3-4 the
     * month and 5-8 the year. A string that fails to parse throws, and the per-entry catch below
     * then drops that entry.
     */
    private SimpleDateFormat  dateFormat = new SimpleDateFormat("ddMMyyyy");
    private MainApplication mainApplication;

    private TextView noDataMessageView;

    public MiniStatementFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mini_statement, container, false);
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);

        setupToolbar(toolbar, getString(R.string.mini_statement), R.drawable.ic_statement_white);
        // Holds the session token and PIN that loadMiniStatement checks before sending anything.
        mainApplication = (MainApplication)getActivity().getApplication();

        progressDialog = new PreloaderDialog(getActivity());
        listView = (ListView)view.findViewById(R.id.listView);
        noDataMessageView = (TextView)view.findViewById(R.id.textViewNoDataMsg);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts here, not in onCreateView, because getActivity() must be attached for
        // the request and the PIN dialog. The views it toggles are already bound by this point.
        loadMiniStatement();

    }

    /**
     * Fills the toolbar's title and icon. The back area pops the fragment back stack, which
     * returns to the screen that pushed this one.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon){
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        ImageView iv = (ImageView) toolbar.findViewById(R.id.ivImage);
        iv.setBackgroundResource(icon);

        RelativeLayout backBtn = (RelativeLayout) toolbar.findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }


    /**
     * Runs from the ApiTask callback. done becomes true only when at least one status-5
     * transaction is shown. Every other outcome ends at the no-data message: a bad overall status,
     * a missing list, all entries filtered out or malformed, a parse error, or a non-401 failure.
     * A 401 goes to handleUnauthorized and returns without touching the list or the message.
     */
    private void handleMiniStatement(ApiResponse apiResponse){
        boolean done = false;
        if( apiResponse.isSuccessful() ){
            try {
                JSONObject responseObject = new JSONObject(apiResponse.getBody());
                JSONObject result = responseObject.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                JSONObject miniStatement = data.getJSONObject("getMiniStatementResponse");
                JSONObject returnObject = miniStatement.getJSONObject("return");
                // Each key on the path result.data.getMiniStatementResponse.return must be
                // present. A missing one throws JSONException, which the outer catch absorbs,
                // leaving done false.
                int status = returnObject.getInt("transactionStatusCode");

                // 5 is the value treated as success, both for the whole call and for each entry
                // below.
                if ( status == 5) {
                    if (returnObject.has("transactionDetailList")) {
                        JSONArray transactionList = returnObject.getJSONArray("transactionDetailList");
                        int len = transactionList.length();
                        List<Transaction> transactions = new ArrayList<>();
                        for (int i = 0; i < len; ++i) {
                            // Each entry has its own try, so one malformed entry is dropped and
                            // the rest still load. add is the last step, so a half-filled
                            // Transaction is never listed. With 3 entries where the second lacks
                            // recipientAlias, 2 rows appear.
                            try {
                                Transaction transaction = new Transaction();
                                JSONObject transactionObject = transactionList.getJSONObject(i);
                                // Only completed transactions are listed
                                if(transactionObject.getInt("transactionStatus") == 5) {
                                    transaction.setDate(dateFormat.parse(transactionObject.getString("transactionDate")));
                                    transaction.setAmount(transactionObject.getDouble("transactionAmount"));
                                    transaction.setTransactionTypeName(transactionObject.getString("transactionTypeName"));
                                    transaction.setInitiatorAlias(transactionObject.getString("initiatorAlias"));
                                    transaction.setInitiatorCrDrType(transactionObject.getInt("initiatorCrDrType"));
                                    transaction.setRecipientAlias(transactionObject.getString("recipientAlias"));
                                    transaction.setTransactionTypeCode(transactionObject.getString("transactionTypeCode"));
                                    transaction.setTransactionSerial(transactionObject.getString("transactionSerial"));
                                    // The title reuses transactionTypeName, the same value set as
                                    // the type name above.
                                    transaction.setTitle(transactionObject.getString("transactionTypeName"));
                                    transactions.add(transaction);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty list after filtering counts as no data, so no empty list is
                        // shown.
                        if (transactions.size() > 0) {
                            TransactionAdapter adapter = new TransactionAdapter(getActivity(), transactions);
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            done = true;
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }else{
            // The dialog is dismissed here because the 401 branch returns before the final dismiss
            // below.
            progressDialog.dismiss();
            if( apiResponse.getStatusCode() == 401 ){
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }
        if( !done ) noDataMessageView.setVisibility(View.VISIBLE);
        progressDialog.dismiss();
    }


    private void loadMiniStatement() {

        // A blank session token means no request is sent; the method only clears stored
        // credentials through resetSession.
        if( mainApplication.getSessionToken().length() > 0 ) {
            if (mainApplication.getPin().length() > 0) {
                try {

                    ApiRequest apiRequest = new ApiRequest("https://api.example/api/v3/customer/payments/statements/mini", ApiRequest.HttpMethod.POST);
                    apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
                    JSONObject params = new JSONObject();
                    params.put("pin", mainApplication.getPin());
                    // Requests at most 20 transactions. Fewer rows can appear after the status
                    // filter.
                    params.put("no_of_trnx", 20);
                    apiRequest.setBody(params);

                    ApiTask apiTask = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse apiResponse) {
                            handleMiniStatement(apiResponse);
                        }
                    });
                    // The list and the no-data message are hidden while the request runs, so a
                    // retry shows no stale rows or text. handleMiniStatement decides which of them
                    // to reveal.
                    listView.setVisibility(View.GONE);
                    progressDialog.show();
                    noDataMessageView.setVisibility(View.GONE);
                    apiTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a PIN the no-data message stays visible behind the PIN dialog, and it
                // remains if the user cancels.
                listView.setVisibility(View.GONE);
                progressDialog.dismiss();
                noDataMessageView.setVisibility(View.VISIBLE);

                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {
                        // Re-enters loadMiniStatement, which checks getPin() again. If the PIN is
                        // still empty, the dialog is shown once more.
                        loadMiniStatement();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                pinEntryDialog.show(getFragmentManager(),"PinEntryDialogFragmentX");
            }
        } else{
            resetSession();
        }
    }


    /**
     * Clears the PIN, phone number and push token only. No navigation happens here.
     */
    private void resetSession() {
        AppPreferences appPreferences = new AppPreferences(getActivity());
        mainApplication.setPin("");
        appPreferences.setPhoneNumber("");
        appPreferences.setPushToken("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment can be resumed while its user-visible hint is false. Analytics are logged
        // only when the hint is true.
        if( !getUserVisibleHint() ) return;
        AppEventsLogger.newLogger(getActivity()).logEvent(MiniStatementFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(MiniStatementFragment.class.getSimpleName());
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Handles the case where the fragment becomes visible after it has already resumed, so the
        // screen is still logged when it is shown.
        if (isVisibleToUser && isResumed())
            this.onResume();
    }
}
