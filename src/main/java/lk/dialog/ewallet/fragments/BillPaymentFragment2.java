/*
 * Lets the user pay a bill or reload an account from the wallet balance. The host sets one
 * selection (provider, stored bill or reminder) and the lock flags, and onCreateView then prefills
 * the inputs from them and starts the balance fetch and the number suggestions. Pressing pay
 * validates the number by domain, parses the amount and hands off to BalanceLoader; the listener
 * classes beside this one fetch limits, ask for confirmation and finally call submitBillPayment. A
 * successful payment saves the number as recent, clears the stored PIN and returns home,
 * optionally offering to save the account.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.adapter.AccountAdapter;
import lk.dialog.ewallet.adapter.InternetCardAdapter;
import lk.dialog.ewallet.dialogs.AccountAliasDialog;
import lk.dialog.ewallet.model.AccountInfo;
import lk.dialog.ewallet.model.FrequentAccount;
import lk.dialog.ewallet.model.InternetCard;
import lk.dialog.ewallet.model.PaymentProvider;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.BalanceLoader;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;
import lk.dialog.ewallet.util.StatusMessageDb;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCardSelectedListener so the internet card grid can fill the amount, and
 * OnClickListener for the pay button only.
 */
public class BillPaymentFragment2 extends Fragment implements View.OnClickListener, InternetCardAdapter.OnCardSelectedListener {
    private TextView payButton;
    private TextView balanceText;
    private RelativeLayout cardsLayout;
    /**
     * Every change that leaves 9 or more characters sends a package lookup, including the setText
     * prefill in onCreateView. A prepaid result then reveals the card grid, and exceptions are
     * ignored.
     */
    private TextWatcher accountNumberWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.length() >= 9) {
                    lookupAccountPackage(s.toString());
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * These must be set before onCreateView runs to affect the inputs. Together they choose the
     * payment channel, and amountLocked also makes onCardSelected do nothing.
     */
    private boolean accountLocked = false;
    private boolean amountLocked = false;
    private TextView accountNumberTitle;
    private AutoCompleteTextView accountNumberInput;
    private EditText amountInput;
    private EditText accountTypeInput;
    /**
     * Holds the normalised number from the last validateAccountNumber, or null when it failed.
     * onCreateView also sets it directly for a bill selection, so fetchBillInfo can run before any
     * validation.
     */
    private String accountNumber;
    private TextView billInfoText;
    private TextView billInfoButton;
    private CheckBox frequentCheckBox;
    private RecyclerView cardRecycler;
    private InternetCardAdapter cardAdapter;
    /**
     * Integer value of the chosen internet card; -1 when none is chosen.
     */
    public int selectedCardValue = -1;
    MainApplication app;
    /**
     * Shared with the range callbacks for limits and the balance; always two decimals, so 1500
     * shows as 1500.00.
     */
    DecimalFormat amountFormat = new DecimalFormat("0.00");
    /**
     * Each setter clears the other two selections, so at most one is non-null. Readers check them
     * in the order provider, bill, account.
     */
    PaymentProvider selectedProvider;
    AccountInfo selectedBill;
    Reminder selectedAccount;
    /**
     * Created in onCreateView, so the methods that call show or dismiss on it without a null check
     * need the view to be built first. The listener classes close it when limits or errors arrive.
     */
    ProgressDialog progressDialog;
    /**
     * Parsed in onPayClicked and read by the range callbacks; TransferConfirmCallback replaces it
     * with the whole balance.
     */
    double amount = 0.0d;

    /**
     * Back clears the provider and the three inputs before popping the back stack; a failure while
     * clearing still lets the pop happen.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int image) {
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(image);
        ((RelativeLayout) toolbar.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    selectedProvider = null;
                    accountNumberInput.setText("");
                    amountInput.setText("");
                    accountTypeInput.setText("");
                } catch (Exception e) {
                }
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * The balance is read from result.data.getSubscriberBalanceResponse.return. Status 5 shows it
     * and stores it in app.balance, while any other status shows 0.0 and a status error. A parse
     * failure or a non-401 HTTP failure ends in one service-error dialog, and 401 goes to the
     * application's unauthorized handling.
     */
    private void handleBalanceResponse(ApiResponse response) {
        FragmentActivity activity;
        String message;
        DialogInterface.OnClickListener listener;
        if (response.isSuccessful()) {
            try {
                JSONObject jo = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data").getJSONObject("getSubscriberBalanceResponse").getJSONObject("return");
                int status = jo.getInt("status");
                if (status == 5) {
                    double balance = jo.getDouble("availableAmount");
                    this.balanceText.setText(this.amountFormat.format(balance));
                    this.app.balance = balance;
                    return;
                }
                // String.valueOf gives 0.0 here, not the 0.00 that amountFormat would give.
                this.balanceText.setText(String.valueOf(0.0d));
                DialogUtils.showCallError(getActivity(), status);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                activity = getActivity();
                message = getString(R.string.ez_cash_service_error);
                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            }
        } else if (response.getStatusCode() == 401) {
            MainApplication.getInstance().handleUnauthorized(getActivity());
            return;
        } else {
            activity = getActivity();
            message = getString(R.string.ez_cash_service_error);
            listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        // Reached from the catch and from the non-401 failure branch, which both set activity,
        // message and listener.
        DialogUtils.showErrorWithListener(activity, message, listener);
    }

    /**
     * Sends the payment with the stored PIN and the domain of the current selection. It is called
     * after confirmation by BalanceConfirmListener and TransferConfirmListener. The account number
     * is passed in, so the number shown in the confirmation message is the one sent. The progress
     * dialog is shown just before the task runs and is closed in handlePaymentResponse, and
     * exceptions are only printed.
     */
    void submitBillPayment(final String accountNumber, double myAmount) {
        try {
            // The request id is "an" followed by 15 timestamp digits, from the two-digit year
            // through milliseconds.
            final String reqId = "an" + new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
            ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/payments/bill", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));
            JSONObject jo = new JSONObject();
            jo.put("request_id", reqId);

            // The channel tells whether the account number and amount were preset by the caller
            String channel = "APP";

            // The nested if has no braces, so the else pairs with amountLocked. Both locked gives
            // APPSC, only the account locked gives APPPO, and an amount locked without the account
            // stays APP.
            if(accountLocked)
                if (amountLocked)
                    channel = "APPSC";
                else
                    channel = "APPPO";

            jo.put("channel", channel);
            jo.put("account_number", accountNumber);

            // The domain follows the same provider, bill, account order as getNetworkType; with no
            // selection the key is left out.
            if (this.selectedProvider != null) {
                jo.put("domain", this.selectedProvider.getDomain());
            } else if (this.selectedBill != null) {
                jo.put("domain", this.selectedBill.getDomain());
            } else if (this.selectedAccount != null) {
                jo.put("domain", this.selectedAccount.getDomain());
            }
            jo.put("amount", myAmount);
            // The PIN is read from the application object; the success path clears it afterwards.
            jo.put("pin", this.app.getPin());
            request.setBody(jo);
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {

                public void onResponse(ApiResponse response) {
                    handlePaymentResponse(accountNumber, response);
                }
            });
            this.progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog, then handles the result. The number is saved as recent before
     * the body is parsed, so any HTTP-successful reply records it, whatever its status. Status 5
     * clears the number and amount inputs and shows the status message with the reference id;
     * other statuses show a status error.
     */
    private void handlePaymentResponse(final String accountNumber, ApiResponse response) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            try {
                saveRecentNumber(accountNumber);
                // The path is result.data.submitCustomerTransactionRequestResponse.return; a
                // missing key throws and shows the unknown-error dialog.
                JSONObject jo = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data").getJSONObject("submitCustomerTransactionRequestResponse").getJSONObject("return");
                int status = jo.getInt("status");
                if (status == 5) {
                    String refId = jo.getString("eZCashRefId");
                    this.accountNumberInput.setText("");
                    this.amountInput.setText("");
                    // The success text is the stored message for status 5, a newline, then the
                    // reference label and id.
                    DialogUtils.showSuccessWithListener(getActivity(), StatusMessageDb.getInstance(getActivity()).getMessage(5) + "\n" + getString(R.string.rn_colon) + refId, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The alias dialog is offered only for a PaymentProvider or
                            // AccountInfo selection. The PIN is then cleared when that dialog
                            // closes, not here; a Reminder selection goes on as unticked.
                            if (frequentCheckBox.isChecked()) {
                                if (!(selectedProvider == null && selectedBill == null && selectedAccount != null)) {
                                    MainApplication.getInstance().trackEvent("Bill Payment & Reload", "Add to Frequently Used");
                                    String title = "";
                                    String txTypeCode = "";
                                    String name = "";
                                    int provider = -1;
                                    String type = "";
                                    // Details are set per branch, and both branches send TX_CTOB
                                    // with the payee name, icon id, code and the paid number.
                                    AccountAliasDialog dlg = new AccountAliasDialog();

                                    if(selectedProvider != null){
                                        title = getString(R.string.bill_reload);
                                        txTypeCode = "TX_CTOB";
                                        name = selectedProvider.getName();
                                        provider = selectedProvider.getIconId();
                                        type = selectedProvider.getCode();
                                        dlg.setAccountDetails(title,txTypeCode,name,provider,type,accountNumber);
                                    }
                                    else if (selectedBill != null){
                                        title = getString(R.string.bill_reload);
                                        txTypeCode = "TX_CTOB";
                                        name = selectedBill.getName();
                                        provider = selectedBill.getIconId();
                                        type = selectedBill.getCode();
                                        dlg.setAccountDetails(title,txTypeCode,name,provider,type,accountNumber);
                                    }

                                    dlg.setDismissCallback(new AccountAliasDialog.DismissCallback() {

                                        public void onDismissed() {
                                            try {
                                                app.setPin("");
                                                ((HomeActivity) getActivity()).showHome();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    dlg.show(getFragmentManager(), "AddNumberDialogFragment");
                                    return;
                                }
                            }
                            // Without the checkbox (or with a Reminder selection) the stored PIN
                            // is cleared and home is shown as soon as OK is pressed.
                            try {
                                // setPin runs before the cast, so a host that is not HomeActivity
                                // still has its PIN cleared before the ignored exception.
                                app.setPin("");
                                ((HomeActivity) getActivity()).showHome();
                            } catch (Exception e) {
                            }
                        }
                    });
                    return;
                } else {
                    // For a status other than 5, DialogUtils maps the code to its message, and the
                    // inputs are left as they are.
                    DialogUtils.showCallError(getActivity(), status);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
                return;
            }
        } else if (response.getStatusCode() == 401) {
            MainApplication.getInstance().handleUnauthorized(getActivity());
        } else {
            DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
        }
    }

    /**
     * Tapping the selected card again deselects it and unlocks the amount. Tapping another card
     * locks the amount to that card's integer value, e.g. a value of 500 fills "500". The adapter
     * refresh runs even if the lookup throws. An amount locked by the caller is left as it is.
     */
    @Override
    public void onCardSelected(int position) {
        if (this.amountLocked) {
            return;
        }
        try {
            InternetCard card = this.cardAdapter.getCard(position);
            // Card values are compared as ints after the cast, so any fraction in getValue is
            // dropped before the match.
            if (this.selectedCardValue == ((int) card.getValue())) {
                this.selectedCardValue = -1;
                this.amountInput.setText("");
                this.amountInput.setEnabled(true);
            } else {
                this.selectedCardValue = (int) card.getValue();
                // The amount text is the plain integer, e.g. 500 rather than 500.00.
                this.amountInput.setText(String.valueOf(this.selectedCardValue));
                this.amountInput.setEnabled(false);
            }
        } catch (Exception e) {
        }
        this.cardAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a two-column card grid from the internet_cards array, each card with a name, an
     * integer value and an image. A malformed entry aborts the whole list, leaving any earlier
     * adapter in place. A non-401 failure is dropped without a message.
     */
    private void handleCardsResponse(ApiResponse response) {
        this.progressDialog.dismiss();
        if (response.isSuccessful()) {
            try {
                JSONArray ja = new JSONObject(response.getBody()).getJSONArray("internet_cards");
                int length = ja.length();
                List<InternetCard> cards = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    InternetCard ic = new InternetCard();
                    JSONObject jo = ja.getJSONObject(i);
                    ic.setName(jo.getString("card_name"));
                    ic.setValue(jo.getInt("card_value"));
                    ic.setImage(jo.getString("image"));
                    cards.add(ic);
                }
                this.cardRecycler.setHasFixedSize(true);
                this.cardAdapter = new InternetCardAdapter(this, cards, this);
                this.cardRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                this.cardRecycler.setAdapter(this.cardAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (response.getStatusCode() == 401) {
            MainApplication.getInstance().handleUnauthorized(getActivity());
        }
    }

    /**
     * When silent is false this hides the dialog that fetchBillInfo showed. Error handling matches
     * handleBalanceResponse.
     */
    public void handleOutstandingResponse(ApiResponse response, boolean silent) {
        if (!silent) {
            this.progressDialog.hide();
        }
        FragmentActivity activity;
        String message;
        DialogInterface.OnClickListener listener;
        if (response.isSuccessful()) {
            try {
                // The path is result.data.Response.getAllBillingInfoResponse. The message combines
                // the truncated outstanding date with the amount at two decimals, e.g. 2000
                // becomes 2000.00.
                JSONObject jo = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data").getJSONObject("Response").getJSONObject("getAllBillingInfoResponse");
                String text = truncateDate(jo.getString("outstandingDate"));
                String outstanding = this.amountFormat.format(jo.getDouble("outstanding"));
                text = String.format(getString(R.string.outstanding_amount_message), text, outstanding);
                this.billInfoText.setText(text);
                this.billInfoText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(600).playOn(this.billInfoText);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                activity = getActivity();
                message = getString(R.string.ez_cash_service_error);
                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            }
        } else if (response.getStatusCode() == 401) {
            MainApplication.getInstance().handleUnauthorized(getActivity());
            return;
        } else {
            activity = getActivity();
            message = getString(R.string.ez_cash_service_error);
            listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        DialogUtils.showErrorWithListener(activity, message, listener);
    }

    /**
     * Keeps the first 10 characters, so a 19-character date-time keeps only its first 10. A
     * shorter string makes substring throw and is returned whole, and a null also throws inside
     * the try, so null is returned.
     */
    private static String truncateDate(String date) {
        try {
            return date.substring(0, 10);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Strips spaces, brackets, plus signs and hyphens, plus a leading 94, then asks for the
     * number's package type; the reply goes to handlePrepaidCheck. For example, "+94 77-123 4567"
     * becomes "771234567", but "0771234567" keeps its leading 0, since no 0 is stripped here.
     */
    private void lookupAccountPackage(String accountNumber) {
        try {
            String number = accountNumber.replace(" ", "").replace("(", "").replace(")", "").replace("+", "").replace("-", "");

            if (number.startsWith("94"))
                number = number.substring(2);

            ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/customer/accounts/package", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));
            JSONObject jo = new JSONObject();

            jo.put("mobile", number);

            request.setBody(jo);
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePrepaidCheck(response);
                }
            });

            // 24 × 3600 × 1000 = 86,400,000 ms, one day; it is set on the request after the task
            // is built but before execute.
            request.setCacheDuration(24 * 3600 * 1000);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first entry of responseList is read. A PRE_POST of PREPAID, in any case, fetches
     * the cards and shows the card section; any other value leaves that section as it was. An
     * empty list throws and is only logged.
     */
    private void handlePrepaidCheck(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jo = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data");
                JSONArray responseList = jo.getJSONArray("responseList");

                JSONObject entry = responseList.getJSONObject(0);
                String packageType = entry.getString("PRE_POST");

                if (packageType.equalsIgnoreCase("PREPAID")) {
                    fetchInternetCards();
                    cardsLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (response.getStatusCode() == 401) {
            MainApplication.getInstance().handleUnauthorized(getActivity());
        }

    }

    // Keeps the latest number first and stores at most 10 recent numbers per network type
    private void saveRecentNumber(String accountNumber) {
        AppPreferences apr = new AppPreferences(getActivity());
        String stored = apr.getBillPayRecentNumbers(getNetworkType());
        List<String> numbers = new ArrayList<>();
        try {
            JSONArray ja = new JSONArray(stored);
            int length = ja.length();
            for (int i = 0; i < length; i++) {
                String number = ja.getString(i);
                // An existing copy is removed case-insensitively, so the number moves to the front
                // instead of appearing twice; unreadable stored JSON starts a new list.
                if (!number.equalsIgnoreCase(accountNumber)) {
                    numbers.add(number);
                }
            }
        } catch (JSONException e) {
        }
        try {
            numbers.add(0, accountNumber);

            JSONArray ja = new JSONArray();
            int size = numbers.size();
            for (int i = 0; i < size; i++) {
                // Nine stored numbers plus a new one gives ten, and all are kept. With ten stored
                // and a new one, the eleventh, which is the oldest, is dropped.
                if (i < 10) {
                    ja.put(numbers.get(i));
                }
            }
            apr.saveBillPayRecentNumber(getNetworkType(), ja.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Without CALL_PHONE it requests that permission under code 55 and returns, and
     * onRequestPermissionsResult places the call once it is granted. With the permission it dials
     * at once.
     */
    final void makeCall() {
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 55);
            return;
        }
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:5550100"));
        startActivity(intent);
    }

    /**
     * With no frequent accounts loaded yet, contacts are loaded first, asking for READ_CONTACTS
     * under code 56 when needed; otherwise the suggestions are built straight away.
     */
    private void initAccountSuggestions() {
        List<FrequentAccount> selections = this.app.frequentAccounts;
        if (selections == null || selections.size() <= 0) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 56);
            } else {
                requestContactsAndPopulate();
            }
        } else {
            populateSuggestions();
        }
    }

    /**
     * Fades the sections in one after another at 110, 210, 310, 410, 510 and 610 ms. Each runnable
     * checks getView because the view may be gone before its delay passes. The bill info button is
     * animated only when it is INVISIBLE, so a GONE button stays hidden. hideViews sets the
     * starting state these fades expect.
     */
    private void startEntryAnimations() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                LinearLayout anim_container1 = (LinearLayout) getView().findViewById(R.id.anim_container1);
                anim_container1.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(anim_container1);
            }
        }, 110);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                LinearLayout anim_container2 = (LinearLayout) getView().findViewById(R.id.anim_container2);
                anim_container2.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(anim_container2);
            }
        }, 210);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                LinearLayout anim_container3 = (LinearLayout) getView().findViewById(R.id.anim_container3);
                anim_container3.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(anim_container3);
            }
        }, 310);
        if (this.billInfoButton.getVisibility() == View.INVISIBLE) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (getView() == null) return;
                    TextView btBillInfo = (TextView) getView().findViewById(R.id.btBillInfo);
                    btBillInfo.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn).duration(500).playOn(btBillInfo);
                }
            }, 410);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                TextView tvButton = (TextView) getView().findViewById(R.id.tvButton);
                tvButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(tvButton);
            }
        }, 510);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                // The cast to TextView works because CheckBox extends TextView.
                TextView cbFrequently = (TextView) getView().findViewById(R.id.cbFrequently);
                cbFrequently.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(cbFrequently);
            }
        }, 610);
    }

    /**
     * Returns views to their pre-animation state so onResume replays the fade-ins. A bill info
     * button removed for its domain stays GONE. The outstanding text is removed entirely.
     */
    private void hideViews() {
        // getView must be non-null here; the only call is from onPause, while the view still
        // exists.
        getView().findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.tvButton).setVisibility(View.INVISIBLE);
        this.frequentCheckBox.setVisibility(View.INVISIBLE);
        if (this.billInfoButton.getVisibility() != View.GONE) {
            this.billInfoButton.setVisibility(View.INVISIBLE);
        }
        this.billInfoText.setVisibility(View.GONE);
    }

    /**
     * Does nothing while accountNumber is null, so a failed validation just before it sends no
     * request. A CDMA domain is sent as lob DBN, and other domains go as they are. The silent flag
     * is carried to handleOutstandingResponse, so the progress dialog is shown and hidden only
     * together.
     */
    private void fetchBillInfo(final boolean silent) {
        if (this.accountNumber != null) {
            try {
                if (!silent) {
                    this.progressDialog.show();
                }
                String lob = getNetworkType();
                if (lob.equalsIgnoreCase("CDMA")) {
                    lob = "DBN";
                }
                ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/customer/accounts/bill/info", ApiRequest.HttpMethod.POST);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));
                JSONObject jo = new JSONObject();
                jo.put("account_number", this.accountNumber);
                jo.put("is_hybrid", "N");
                jo.put("lob", lob);
                request.setBody(jo);
                new ApiTask(getActivity(), request, new ApiCallback() {

                    public void onResponse(ApiResponse response) {
                        handleOutstandingResponse(response, silent);
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Domain of the first non-null selection in the order provider, bill, account. Returns "" when
     * none is set or getDomain throws.
     */
    private String getNetworkType() {
        String type = "";
        try {
            if (this.selectedProvider != null) {
                type = this.selectedProvider.getDomain();
            } else if (this.selectedBill != null) {
                type = this.selectedBill.getDomain();
            } else if (this.selectedAccount != null) {
                type = this.selectedAccount.getDomain();
            }
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Requests the wallet balance when a mobile number is stored, and the reply goes to
     * handleBalanceResponse. An empty mobile number instead clears the stored PIN, phone number
     * and push token. It runs in onCreateView and again in every onResume.
     */
    private void fetchBalance() {
        // getMobileNumber must not return null, since length is called on it directly.
        if (this.app.getMobileNumber().length() > 0) {
            try {
                ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));
                new ApiTask(getActivity(), request, new ApiCallback() {

                    public void onResponse(ApiResponse response) {
                        handleBalanceResponse(response);
                    }
                }).execute();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        clearSession();
    }

    /**
     * Requests the card list with the stored auth token and a one-day cache duration;
     * handleCardsResponse builds the grid.
     */
    private void fetchInternetCards() {
        try {
            ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/internet-cards", ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleCardsResponse(response);
                }
            });

            request.setCacheDuration(24 * 3600 * 1000);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frequent accounts from the application come first, then the recent numbers stored for the
     * current domain, newest first as saveRecentNumber keeps them. Unreadable stored JSON leaves
     * only the frequent accounts, and with neither the adapter gets an empty list.
     */
    private void populateSuggestions() {
        AppPreferences apr = new AppPreferences(getActivity());
        List<FrequentAccount> recent = new ArrayList<>();
        try {
            JSONArray ja = new JSONArray(apr.getBillPayRecentNumbers(getNetworkType()));
            int length = ja.length();
            for (int i = 0; i < length; i++) {
                FrequentAccount fa = new FrequentAccount(FrequentAccount.Kind.RECENT);
                fa.setNumber(ja.getString(i));
                recent.add(fa);
            }
        } catch (Exception e) {
        }
        List<FrequentAccount> suggestions = new ArrayList<>();
        List<FrequentAccount> contactSuggestions = this.app.frequentAccounts;
        if (contactSuggestions != null && contactSuggestions.size() > 0) {
            suggestions.addAll(this.app.frequentAccounts);
        }
        if (recent.size() > 0) {
            suggestions.addAll(recent);
        }
        try {
            AccountAdapter adapter = new AccountAdapter(getActivity(), suggestions);
            this.accountNumberInput.setAdapter(adapter);
        } catch (Exception e) {
        }
    }

    /**
     * Without READ_CONTACTS the suggestions are built at once, without contacts. With the
     * permission, contacts are loaded and the suggestions are built when the listener reports them
     * loaded.
     */
    private void requestContactsAndPopulate() {
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            populateSuggestions();
        } else {
            this.app.loadContacts();
            this.app.setContactsListener(new MainApplication.ContactsListener() {
                @Override
                public void onContactsLoaded() {
                    populateSuggestions();
                }
            });
        }
    }

    /**
     * Validates the number, which shows its own error, and requires a non-empty amount before
     * parsing it. Unparsable text such as "12a" leaves amount at 0.0, which the later range check
     * rejects unless the limits allow 0. It then shows the progress dialog and starts the balance
     * check. PinEntryCallback calls it again after a PIN is entered, so it must stay repeatable.
     */
    final void onPayClicked() {
        this.amount = 0.0d;
        validateAccountNumber();
        if (this.accountNumber != null) {
            boolean valid = true;
            if (this.amountInput.getText().length() == 0) {
                valid = false;
                DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));
            }
            if (!valid) {
                return;
            }

            try {
                this.amount = Double.parseDouble(this.amountInput.getText().toString());
            } catch (Exception e) {
            }

            // Copied to a local so the callback gets the value validated now.
            String accountNumber = this.accountNumber;
            this.progressDialog.show();
            new BalanceLoader(this.app, new BalanceCheckCallback(this, accountNumber)).fetchBalance();
        }
    }

    /**
     * Called when no mobile number is known; it clears the stored PIN, phone number and push
     * token.
     */
    private void clearSession() {
        AppPreferences apr = new AppPreferences(getActivity());
        this.app.setPin("");
        apr.setPhoneNumber("");
        apr.setPushToken("");
    }

    /**
     * Resets accountNumber to null and sets it only when every check passes; otherwise one error
     * dialog is shown. A missing selection gives the payment-type message, and every other failure
     * gives the valid-number message. Spaces, brackets, plus signs and hyphens are stripped, and
     * the rest must be digits.
     */
    private void validateAccountNumber() {
        int msgId = R.string.please_enter_valid_number_to_continue;
        this.accountNumber = null;
        boolean valid = true;
        String number = "";
        if (this.selectedProvider == null && this.selectedBill == null && this.selectedAccount == null) {
            valid = false;
            msgId = R.string.please_select_a_payment_type_to_continue;
        } else if (this.accountNumberInput.getText().length() == 0) {
            valid = false;
        } else {
            number = this.accountNumberInput.getText().toString();
            number = number.replace(" ", "");
            number = number.replace("(", "");
            number = number.replace(")", "");
            number = number.replace("+", "");
            number = number.replace("-", "");

            if (!TextUtils.isDigitsOnly(number)) {
                valid = false;
            }
        }
        // For GSM a leading 94 and then one leading 0 are removed, and the rest must be 9 digits
        // starting 76, 77 or 74. For example, "+94 77 123 4567" gives "771234567" and "0761234567"
        // gives "761234567", and both pass.
        if (valid && getNetworkType().equalsIgnoreCase("GSM")) {
            if(number.startsWith("94"))
                number = number.substring(2);
            if (number.startsWith("0")) {
                number = number.substring(1);
            }
            if (number.length() != 9 || !(number.startsWith("76") || number.startsWith("77") || number.startsWith("74"))) {
                valid = false;
            }
        }
        // ETI, HUTCH and ATEL use the same normalising, each with one accepted prefix: 72, 78 and
        // 75.
        if (valid && getNetworkType().equalsIgnoreCase("ETI")) {
            if(number.startsWith("94"))
                number = number.substring(2);

            if (number.startsWith("0")) {
                number = number.substring(1);
            }
            if (number.length() != 9 || !number.startsWith("72")) {
                valid = false;
            }
        }

        if (valid && getNetworkType().equalsIgnoreCase("HUTCH")) {
            if(number.startsWith("94"))
                number = number.substring(2);

            if (number.startsWith("0")) {
                number = number.substring(1);
            }
            if (number.length() != 9 || !number.startsWith("78")) {
                valid = false;
            }
        }

        if (valid && getNetworkType().equalsIgnoreCase("ATEL")) {
            if(number.startsWith("94"))
                number = number.substring(2);

            if (number.startsWith("0")) {
                number = number.substring(1);
            }
            if (number.length() != 9 || !number.startsWith("75")) {
                valid = false;
            }
        }

        // DTV numbers are not normalised and must be exactly 8 digits; any other domain only needs
        // digits.
        if (valid && getNetworkType().equalsIgnoreCase("DTV") && number.length() != 8) {
            valid = false;
        }
        if (valid) {
            // The stored value is the normalised form, e.g. 771234567 with no 0 or 94.
            this.accountNumber = number;
            return;
        }
        DialogUtils.showError(getActivity(), getString(msgId));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the views so the next onResume replays the entry fades.
        hideViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        startEntryAnimations();
        fetchBalance();

        // Logs the screen to both analytics services on every resume.
        AppEventsLogger.newLogger(getActivity()).logEvent(BillPaymentFragment2.class.getSimpleName());
        MainApplication.getInstance().trackScreen(BillPaymentFragment2.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The selection and the lock flags must already be set, because the toolbar, inputs and
        // bill info button are configured from them here. The bill info button starts GONE and
        // becomes INVISIBLE, ready to fade in, only for the GSM, DTV and CDMA domains.
        View v = inflater.inflate(R.layout.fragment_pay_bill, container, false);
        setupToolbar((RelativeLayout) v.findViewById(R.id.toolbar), getString(R.string.reload_bill_payment), R.drawable.ic_bill_bar);
        // app is needed by fetchBalance and the handlers, so it is set before those run below.
        this.app = (MainApplication) getActivity().getApplication();
        this.progressDialog = new PreloaderDialog(getActivity());
        RelativeLayout balanceLayout = (RelativeLayout) v.findViewById(R.id.balance);

        this.accountNumberTitle = (TextView) v.findViewById(R.id.textViewAccountNumberTitle);
        this.accountNumberInput = (AutoCompleteTextView) v.findViewById(R.id.editTextAccountNumber);

        this.accountNumberInput.addTextChangedListener(this.accountNumberWatcher);
        this.amountInput = (EditText) v.findViewById(R.id.editTextAmount);
        this.accountTypeInput = (EditText) v.findViewById(R.id.etAccountType);
        this.payButton = (TextView) v.findViewById(R.id.tvButton);
        this.billInfoText = (TextView) v.findViewById(R.id.tvBillInfo);
        this.billInfoButton = (TextView) v.findViewById(R.id.btBillInfo);
        this.frequentCheckBox = (CheckBox) v.findViewById(R.id.cbFrequently);
        this.payButton.setOnClickListener(this);
        this.balanceText = (TextView) v.findViewById(R.id.tvBalance);
        this.balanceText.setText(this.amountFormat.format(this.app.balance));
        this.cardRecycler = (RecyclerView) v.findViewById(R.id.recycleView);
        this.cardsLayout = (RelativeLayout) v.findViewById(R.id.layoutCards);

        this.billInfoButton.setVisibility(View.GONE);
        if (getNetworkType().equalsIgnoreCase("GSM")) {
            this.billInfoButton.setVisibility(View.INVISIBLE);
        }
        if (getNetworkType().equalsIgnoreCase("DTV")) {
            this.billInfoButton.setVisibility(View.INVISIBLE);
        }
        if (getNetworkType().equalsIgnoreCase("CDMA")) {
            this.billInfoButton.setVisibility(View.INVISIBLE);
        }
        // A provider sets only the type field and the number label, which reads as a mobile number
        // for GSM, ETI, HUTCH and ATEL. The number and amount are left for the user, and DTV
        // limits typing to 8 characters to match its length check.
        if (this.selectedProvider != null) {
            this.accountTypeInput.setText(this.selectedProvider.getName());
            String accountType = this.selectedProvider.getDomain();
            if (accountType.equalsIgnoreCase("GSM")) {
                this.accountNumberTitle.setText(getString(R.string.mobile_number));
            }
            if (accountType.equalsIgnoreCase("DTV")) {
                this.accountNumberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            }
            if (accountType.equalsIgnoreCase("CDMA")) {
            }
            if (accountType.equalsIgnoreCase("ETI")) {
                this.accountNumberTitle.setText(getString(R.string.mobile_number));
            }
            if (accountType.equalsIgnoreCase("HUTCH")) {
                this.accountNumberTitle.setText(getString(R.string.mobile_number));
            }
            if (accountType.equalsIgnoreCase("ATEL")) {
                this.accountNumberTitle.setText(getString(R.string.mobile_number));
            }
        } else if (this.selectedBill != null) {
            this.accountTypeInput.setText(this.selectedBill.getName());
            String number = this.selectedBill.getAccountNumber();

            // Normalised only when the number is not 9 characters. The "00" strip runs first,
            // then a single "0": "0771234567" becomes "771234567", and "94771234567" and
            // "0094771234567" become "771234567".
            if(number.length()!=9) {
                if (number.startsWith("00")) {
                    number = number.substring(2);
                }

                if (number.startsWith("0")) {
                    number = number.substring(1);
                }

                if (number.startsWith("94")) {
                    number = number.substring(2);
                }
            }
            // Only the bill branch sets accountNumber here, so the silent fetchBillInfo below can
            // run before any validation.
            this.accountNumber = number;
            this.accountNumberInput.setText(number);

            this.amountInput.setText("");
            // Outstanding details are fetched silently, and only for GSM bills.
            if (this.selectedBill.getDomain().equalsIgnoreCase("GSM")) {
                fetchBillInfo(true);
            }
        } else if (this.selectedAccount != null) {
            this.accountTypeInput.setText(this.selectedAccount.getName());
            // Uses the same normalising as the bill branch, but accountNumber is not set, and the
            // amount is prefilled from the reminder at two decimals.
            String number = this.selectedAccount.getAccountNumber();
            if(number.length()!=9)
            {
                if (number.startsWith("00")) {
                    number = number.substring(2);
                }
                if (number.startsWith("0")) {
                    number = number.substring(1);
                }
                if (number.startsWith("94")) {
                    number = number.substring(2);
                }
            }

            this.accountNumberInput.setText(number);
            this.amountInput.setText(this.amountFormat.format(this.selectedAccount.getAmount()));
        }
        // Validates first so fetchBillInfo uses the current input; if validation fails,
        // accountNumber is null and no request is sent.
        this.billInfoButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MainApplication.getInstance().trackEvent("Bill Payment & Reload", "Bill details");
                validateAccountNumber();
                fetchBillInfo(false);
            }
        });

        // A locked input is disabled only when it already has text; without a lock the input is
        // explicitly enabled.
        if (this.accountLocked) {
            if (this.accountNumberInput.getText().length() > 0) {
                this.accountNumberInput.setEnabled(false);
            }
        }
        else {
            this.accountNumberInput.setEnabled(true);
        }


        if (this.amountLocked) {
            if (this.amountInput.getText().length() > 0) {
                this.amountInput.setEnabled(false);
            }
        }
        else {
            this.amountInput.setEnabled(true);
        }

        fetchBalance();

        initAccountSuggestions();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 55: call permission, 56: contacts permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 55) {
            // Contacts permission: the result is re-checked inside requestContactsAndPopulate, so
            // a denial still builds suggestions, just without contacts.
            if (requestCode == 56) {
                requestContactsAndPopulate();
                return;
            }
            return;
        }
        // Call permission: a denial shows an error, and a grant is checked again before the call
        // is placed, as in makeCall.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
        } else if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent("android.intent.action.CALL");
            intent.setData(Uri.parse("tel:5550100"));
            startActivity(intent);
        }
    }


    /**
     * Each setter clears the other two selections; call one before the view is created so
     * onCreateView can prefill from it.
     */
    public void setProviderSelection(PaymentProvider provider) {
        this.selectedProvider = provider;
        this.selectedBill = null;
        this.selectedAccount = null;
    }

    public void setBillSelection(AccountInfo account) {
        this.selectedBill = account;
        this.selectedProvider = null;
        this.selectedAccount = null;
    }

    public void setAccountSelection(Reminder selection) {
        this.selectedAccount = selection;
        this.selectedProvider = null;
        this.selectedBill = null;
    }

    /**
     * Read in onCreateView, onCardSelected and submitBillPayment.
     */
    public void setAccountLocked(boolean locked){
        this.accountLocked = locked;
    }

    public void setAmountLocked(boolean locked){
        this.amountLocked = locked;
    }

    /**
     * Only the pay button is routed here; the toolbar and bill info buttons have their own
     * listeners.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.tvButton)
             onPayClicked();
    }
}
