/*
 * Home screen of the wallet: it shows service tiles, a rotating banner strip and a swipe-up area
 * that opens the QR scanner. Most tile clicks reach onClick, which opens a payment screen by
 * replacing this fragment in its parent container and adding the change to the back stack. A scan
 * result comes back to onActivityResult under request code 56 and is routed by its "type" extra to
 * a prefilled, locked payment or bill screen. onResume replays a staggered zoom-in of the tiles,
 * then loads banners from the server and starts a timer that moves to the next banner every five
 * seconds. onPause hides the tiles and cancels that timer.
 */
package lk.dialog.ewallet.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.AddVehiclePaymentActvity;
import lk.dialog.ewallet.activities.MyQrActivity;
import lk.dialog.ewallet.activities.QRScanActivity;
import lk.dialog.ewallet.model.Banner;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.model.SegregationData;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.DisplayOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My Home Fragment *
 */

public class DashboardFragment extends Fragment implements View.OnClickListener,GestureDetector.OnGestureListener {

    /**
     * Set in onCreateView. It carries the pending action, which most routes clear, and the
     * analytics calls.
     */
    private MainApplication app;
    /**
     * Each tile is shown by animateHomeViews and hidden by hideHomeViews, so the two methods must
     * list the same tiles.
     */
    private RelativeLayout sendMoneyLayout, reloadLayout, remittanceLayout, instituteLayout, myQrLayout, merchantLayout, frequentlyLayout,promotionLayout;
    /**
     * These screens are created lazily on first use and reused on later clicks, so any state left
     * in them carries over unless a reset call such as reset() or clearSearch() clears it.
     */
    private SendMoneyFragment sendMoneyFragment;
    private BillPaymentFragment reloadFragment;
    private RemittanceFragment remittanceFragment;
    private PayMerchantFragment merchantFragment;
    private FrequentNumbersFragment frequentlyUsedFragment;
    private InstitutePaymentFragment institutionFragment;
    private PromotionsFragment promotionFragment;

    /**
     * Receives touches from the QR button area only and reports them to this fragment's
     * OnGestureListener methods, of which only onFling acts.
     */
    private GestureDetector gestureDetector;
    /**
     * Set by openQrScanner and cleared in onResume, so only one scanner launch happens between two
     * resumes.
     */
    private boolean scanPending=false;

    private LinearLayout bannersLayout;
    private ImageView bannerImage;
    /**
     * Null whenever rotation is stopped. startBannerRotation creates it and stopBannerRotation
     * cancels it and sets it back to null.
     */
    private Timer bannerTimer;
    /**
     * Replaced as a whole by each successful banner response; null until the first one arrives.
     */
    private List<Banner> banners;
    /**
     * Starts at -1 so that the first showNextBanner increments it to 0 and shows the first banner.
     */
    private int bannerIndex=-1;

    /**
     * Inflates the dashboard, wires each tile's click handler and the swipe detector, and
     * schedules the one-time promotions popup. The tiles are not made visible here; that happens
     * in onResume through animateHomeViews.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MainApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        sendMoneyLayout = (RelativeLayout) view.findViewById(R.id.llSendMoney);
        sendMoneyLayout.setOnClickListener(this);

        reloadLayout = (RelativeLayout) view.findViewById(R.id.reload);
        reloadLayout.setOnClickListener(this);

        remittanceLayout = (RelativeLayout) view.findViewById(R.id.btn_remittance);
        remittanceLayout.setOnClickListener(this);

        myQrLayout = (RelativeLayout) view.findViewById(R.id.myQr);
        myQrLayout.setOnClickListener(this);

        instituteLayout = (RelativeLayout) view.findViewById(R.id.institute);
        instituteLayout.setOnClickListener(this);

        merchantLayout = (RelativeLayout) view.findViewById(R.id.merchant);
        merchantLayout.setOnClickListener(this);

        frequentlyLayout = (RelativeLayout) view.findViewById(R.id.frequently);
        frequentlyLayout.setOnClickListener(this);

        promotionLayout = (RelativeLayout) view.findViewById(R.id.btn_promotion);
        // The promotion tile has its own listener, so it skips onClick's clearing of the pending
        // action and its event tracking.
        promotionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPromotion();
            }
        });

        bannersLayout= (LinearLayout)view.findViewById(R.id.layoutBanners);
        bannerImage=(ImageView)view.findViewById(R.id.imageViewBanner);

        //open qr scan activity when swipe up
        gestureDetector = new GestureDetector(getActivity(), this);
        RelativeLayout qrLayout = (RelativeLayout) view.findViewById(R.id.layoutQrButton);
        // The touch listener returns whatever the detector returns, so the view consumes an event
        // only when the detector handles it.
        qrLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });

        //open promotions once if the popup has not been shown yet
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after creation. Promotions open only when a phone number is stored
                // and the shown flag is not yet set, and setting the flag afterwards stops later
                // views from opening them again.
                AppPreferences appPreferences=new AppPreferences(getActivity());
                // getPhoneNumber() must not return null here.
                if(appPreferences.getPhoneNumber().length()>0 && !appPreferences.isPromoShown()){
                    showPromotion();
                    appPreferences.setPromoShown(true); //avoid showing the popup again
                }
            }
        },300);

        return view;
    }


    /**
     * Hiding the tiles here lets the next onResume zoom them in again from an invisible state.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideHomeViews();
        // Rotation stops here and is restarted in onResume(), so the timer does not keep posting
        // while this fragment is out of its active state.
        stopBannerRotation();
    }

    /**
     * Each resume replays the tile animation, logs the screen to both analytics services and
     * restarts banner rotation.
     */
    @Override
    public void onResume() {
        super.onResume();
        animateHomeViews();
        AppEventsLogger.newLogger(getActivity()).logEvent(DashboardFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(DashboardFragment.class.getSimpleName());
        // If no banners are loaded yet, startBannerRotation requests them, and animateHomeViews
        // also requests them after 910 ms, so a resume with no banners can send two requests.
        startBannerRotation();
        // Returning from the scanner activity resumes this fragment, so clearing the flag here
        // lets a later swipe open the scanner again.
        scanPending=false;
    }


    /**
     * Handles only request code 56, the code openQrScanner uses. The "type" extra selects the
     * screen: bill types open the bill page, "dynamic_qr" opens a locked merchant payment, the
     * vehicle type starts its own activity, and any other type is read as a wallet QR.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 56) {
            if (resultCode == Activity.RESULT_OK) {
                // The extras and the "type" string are read without checks, so a result from the
                // scanner must always carry them.
                String type = data.getExtras().getString("type");
                if (type.equalsIgnoreCase("bill_payment")) {
                    app.setPendingAction("");
                    String lob = data.getExtras().getString("lob");
                    String accountNumber = data.getExtras().getString("account");
                    String amount = data.getExtras().getString("amount");
                        // For an ordinary bill QR the account comes from the scan and the amount
                        // stays editable, since fixedAmount is false.
                        showBillPayment(lob, accountNumber, amount,false);
                } else if (type.equalsIgnoreCase("sc_bill_payment")) {
                    app.setPendingAction("");
                    String lob = data.getExtras().getString("lob");
                    String amount = data.getExtras().getString("amount");

                    // Here the account is empty and the amount is locked, since fixedAmount is
                    // true.
                    showBillPayment(lob, "", amount,true);
                } else if (type.equalsIgnoreCase("dynamic_qr")) {
                    app.setPendingAction("");
                    String merchantAlias = data.getExtras().getString("merchant_alias");
                    String merchantName = data.getExtras().getString("merchant_name");
                    // The amount is read as a double here, unlike the bill branches, which pass it
                    // on as a string for showBillPayment to parse.
                    double amount = data.getExtras().getDouble("amount");
                    String transactionRef = data.getExtras().getString("trnx_ref");
                    showDynamicQrPayment(merchantAlias, merchantName, amount, transactionRef);
                } else if (type.equalsIgnoreCase("TENAGA")) {
                    String terminalid = data.getExtras().getString("terminalid");
                    String directqr = data.getExtras().getString("directqr");
                    // This branch leaves the pending action unchanged and opens a new activity
                    // instead of replacing the fragment.
                    Intent vPayIntent = new Intent(getActivity(), AddVehiclePaymentActvity.class);
                    vPayIntent.putExtra("terminalid", terminalid);
                    vPayIntent.putExtra("directqr", directqr);
                    startActivity(vPayIntent);
                }else if(type.equalsIgnoreCase("lanka_pay_qr")){
                    try {
                        // The segregation data arrives as an extra under "SegregationResponse". If
                        // the cast or the screen change throws, the stack trace is printed and no
                        // screen opens.
                        SegregationData segregationData = (SegregationData) data.getExtras().get("SegregationResponse");
                        app.setPendingAction("");
                        showLankaPayQr(segregationData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    // Any other type is treated as a wallet QR. walletType "AGENT" goes to the
                    // merchant screen with the notification number as reference, "CUSTOMER" goes
                    // to send money, and any other value opens nothing.
                    String walletId = data.getExtras().getString("walletAlias");
                    String walletType = data.getExtras().getString("walletType");
                    String notificationNumber = data.getExtras().getString("notificationNumber");
                    app.setPendingAction("");
                    if (walletType.equalsIgnoreCase("AGENT")) {
                        showAgentPayment(walletId, notificationNumber);
                    } else if (walletType.equalsIgnoreCase("CUSTOMER")) {
                        showCustomerPayment(walletId);
                    }
                }
            }
        }
        // The call reaches the superclass for every request code, including 56.
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Show pay merchant page for payment to an agent wallet *
     */
    private void showAgentPayment(String walletId, String notificationNumber) {
        // A new instance is built for each scan rather than reusing merchantFragment, so the
        // locked alias and reference do not carry over to a plain merchant click.
        PayMerchantFragment fragment = new PayMerchantFragment();
        fragment.setAliasLocked(true);
        fragment.setWalletAlias(walletId);
        fragment.setReferenceNumber(notificationNumber);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The container id is taken from this fragment's parent view, so the new screen takes the
        // place of the dashboard in that same container. getView() must therefore be non-null when
        // this runs.
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                fragment);
        fragmentTransaction.addToBackStack(null);
        // The commit is allowed after the activity's state has been saved, as can happen when this
        // runs from onActivityResult, at the cost of that transaction being lost if the state is
        // restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /*** Show pay merchant page for a dynamic QR payment ***/
    private void showDynamicQrPayment(String walletId,String merchantName,double amount,String transactionId) {
        PayMerchantFragment fragment = new PayMerchantFragment();
        fragment.setAliasLocked(true);
        // Locks the other fields besides the alias, so the amount and request id from the dynamic
        // QR cannot be changed.
        fragment.setFieldsLocked(true);
        fragment.setWalletAlias(walletId);
        fragment.setAmount(amount);
        fragment.setQrRequestId(transactionId);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }


    /*** Show bill payment page for a scanned bill QR ***/
    private void showBillPayment(String utilityId, String accountNumber,String amount,boolean fixedAmount) {
        // Opens the bill page on a Reminder built from the scan. utilityId must be non-null
        // because it is upper-cased without a check.
        FragmentTransaction frgTrans = getFragmentManager()
                .beginTransaction();
        BillPaymentFragment2 billPayFragment = new BillPaymentFragment2();
        billPayFragment.setAccountLocked(true);
        // Upper-casing is the only case change, and the rest of utilityId is kept as is.
        billPayFragment.setAmountLocked(fixedAmount);
        Reminder reminder=new Reminder();
        reminder.setAccountNumber(accountNumber);
        // For example, "250.00" sets 250.0, while "0" or "-5" set 0. "abc" or a null amount
        // throws, the exception is caught, and setAmount is not called at all.
        try {
            double amountdb=Double.parseDouble(amount);
            if(amountdb>0){
                reminder.setAmount(amountdb);
            }else {
                reminder.setAmount(0);
            }
        } catch (Exception ex) {}

        // The service code is always the upper-cased utilityId.
        reminder.setServiceCode(utilityId.toUpperCase());
        // Three codes map to fixed display names, compared without regard to case. Any other code
        // is shown upper-cased, so "water" becomes "WATER".
        String serviceName="GSM";
        if(utilityId.equalsIgnoreCase("GSM")){
            serviceName="Example Mobile";
        }else if(utilityId.equalsIgnoreCase("DTV")){
            serviceName="Example TV";
        }else if(utilityId.equalsIgnoreCase("CDMA")){
            serviceName="Example HBB/CDMA";
        }else {
            serviceName=utilityId.toUpperCase();
        }
        reminder.setServiceName(serviceName);
        billPayFragment.setAccountSelection(reminder);
        frgTrans.replace(((ViewGroup) getView().getParent()).getId(),
                billPayFragment);
        frgTrans.addToBackStack(null);
        frgTrans.commitAllowingStateLoss();
    }

    /*** Show pay merchant page for a LankaPay QR **/
    private void showLankaPayQr(SegregationData segregationData) {

        PayMerchantFragment fragment = new PayMerchantFragment();
        fragment.setAliasLocked(true);
        // The QR flag and the segregation data are set on a new instance before the transaction.
        fragment.setLankaQr(true);
        fragment.setSegregation(segregationData);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /*** Show send money page for payment to a customer wallet ***/
    private void showCustomerPayment(String walletId) {
        // A new locked instance is used, so the cached sendMoneyFragment used by the send money
        // tile is left untouched.
        SendMoneyFragment fragment = new SendMoneyFragment();
        fragment.setAliasLocked(true);
        fragment.setPrefilledAlias(walletId);
        fragment.setCustomerPayment(true);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Posts one zoom-in per tile, 100 ms apart from 110 ms to 810 ms, with each animation lasting
     * 500 ms. The banner request is posted at 910 ms, after the last tile has started.
     */
    private void animateHomeViews() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMoneyLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(sendMoneyLayout);

            }
        }, 110);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(reloadLayout);
            }
        }, 210);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                remittanceLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(remittanceLayout);
            }
        }, 310);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                merchantLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(merchantLayout);
            }
        }, 410);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                instituteLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(instituteLayout);
            }
        }, 510);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                frequentlyLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(frequentlyLayout);
            }
        }, 610);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                promotionLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(promotionLayout);
            }
        }, 710);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                myQrLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(500).playOn(myQrLayout);
            }
        }, 810);

        //animation completed, fetch banners from server
        try{
            // Any exception thrown while posting or fetching is swallowed, so a failed banner load
            // leaves the tiles unaffected.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Handler() binds to the current thread's looper, which is the UI thread
                        // when called from onResume, and runOnUiThread makes sure the fetch starts
                        // on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchHomeBanners();
                            }
                        });
                    } catch (Exception ex) {}
                }
            },910);
        }catch(Exception ignored) {}
    }

    /*** Show send fragment ***/
    private void showSendMoney(boolean customerPayment) {

        // Reused across clicks, and reset() clears what the last visit left in it. An exception
        // from reset() is ignored and the screen still opens.
        if (sendMoneyFragment == null) {
            sendMoneyFragment = new SendMoneyFragment();
        }
        try {
            sendMoneyFragment.reset();
        }catch(Exception ex) {}
        // The send money tile always passes true here.
        sendMoneyFragment.setCustomerPayment(customerPayment);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                sendMoneyFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Makes every tile INVISIBLE, not GONE, so the layout keeps its space while the zoom-in
     * replays.
     */
    private void hideHomeViews() {
        sendMoneyLayout.setVisibility(View.INVISIBLE);
        reloadLayout.setVisibility(View.INVISIBLE);
        remittanceLayout.setVisibility(View.INVISIBLE);
        myQrLayout.setVisibility(View.INVISIBLE);
        instituteLayout.setVisibility(View.INVISIBLE);
        merchantLayout.setVisibility(View.INVISIBLE);
        frequentlyLayout.setVisibility(View.INVISIBLE);
        promotionLayout.setVisibility(View.INVISIBLE);
    }

    private void showFrequentlyUsed() {
        // Reused without any reset, so the screen keeps whatever state it had on its last visit.
        if (frequentlyUsedFragment == null) {
            frequentlyUsedFragment = new FrequentNumbersFragment();
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                frequentlyUsedFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /*** Show institutional payment fragment ***/
    private void showInstitutionalPayment() {
        // The search is cleared before each show, so the screen opens with an empty search. Any
        // exception from that call is ignored.
        if (institutionFragment == null) {
            institutionFragment = new InstitutePaymentFragment();
        }
        try {
            institutionFragment.clearSearch();
        }catch(Exception ex) {}
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                institutionFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }


    /*** Show pay merchant page ***/
    private void showMerchant() {
        // This is the cached, unlocked merchant screen. QR payments build their own locked
        // instances instead.
        if (merchantFragment == null) {
            merchantFragment = new PayMerchantFragment();
        }

        FragmentTransaction frgTrans = getFragmentManager()
                .beginTransaction();
        frgTrans.replace(((ViewGroup) getView().getParent()).getId(),
                merchantFragment);
        frgTrans.addToBackStack(null);
        frgTrans.commitAllowingStateLoss();
    }

    private void openMyQr() {
        // Opens as an activity and not as a fragment transaction, so the dashboard stays in its
        // container underneath.
        Intent myQr=new Intent(getActivity(),MyQrActivity.class);
        startActivity(myQr);
    }

    private void showPromotion() {
        // Also reached from the delayed popup in onCreateView, so the cached instance is shared by
        // the tile and the popup.
        if (promotionFragment == null) {
            promotionFragment = new PromotionsFragment();
        }

        FragmentTransaction frgTrans = getFragmentManager()
                .beginTransaction();
        frgTrans.replace(((ViewGroup) getView().getParent()).getId(),
                promotionFragment);
        frgTrans.addToBackStack(null);
        frgTrans.commitAllowingStateLoss();
    }

    private void openQrScanner() {
        // Several flings in one gesture or in quick succession open the scanner only once. The
        // flag is cleared again in onResume(), not when the result arrives.
        if(!scanPending) {
            scanPending=true;
            // Request code 56 must match the check in onActivityResult, or the result is ignored.
            Intent intent = new Intent(getActivity(), QRScanActivity.class);
            intent.putExtra("mode", "scan_to_pay");
            intent.putExtra("directqr", "QR_DIRECT");
            startActivityForResult(intent, 56);
            getActivity().overridePendingTransition(R.anim.slide_up, 0);
        }
    }
    /**
     * Show bill payment *
     */
    private void showReload() {
        // Reused, like the other tile screens. onClick sets billPaymentFromHome before it is
        // shown.
        if (reloadFragment == null) {
            reloadFragment = new BillPaymentFragment();
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                reloadFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showRemittance() {
        // Created on first use and reused without any reset.
        if (remittanceFragment == null) {
            remittanceFragment = new RemittanceFragment();
        }


        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(),
                remittanceFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }
    /*** Fetch home top banners from server ***/
    public void fetchHomeBanners(){
        try {
            // Builds a GET request whose callback goes to onBannersResponse. Setup errors only
            // print a stack trace.
            ApiRequest apiRequest=new ApiRequest("https://api.example/api/v3/getHomeBanners", ApiRequest.HttpMethod.GET);
            ApiTask apiTask=new ApiTask(getActivity(),apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    onBannersResponse(apiResponse);
                }
            });
            // 24*60*60*1000 = 86,400,000 ms, a cache lifetime of one day. It is set before
            // execute() so that the task sees it.
            apiRequest.setCacheDuration(24*60*60*1000);
            apiTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /*** Handle banner api response ***/
    private void onBannersResponse(ApiResponse apiResponse){
        // A failed call leaves banners unchanged. Only status 401 gets further handling, through
        // handleUnauthorized.
        if(apiResponse.isSuccessful()){
            try {
                JSONObject object=new JSONObject(apiResponse.getBody());
                // The body must be a JSON object holding a "home_banners" array. A missing key or
                // bad JSON throws, the outer catch ignores it, and the old list is kept.
                JSONArray bannersArray=object.getJSONArray("home_banners");
                int count=bannersArray.length();
                // The old list is replaced before parsing, so on success only this response's
                // banners remain.
                banners=new ArrayList<>();
                for(int i=0;i<count;i++){
                    try {
                        Banner banner=new Banner();
                        JSONObject bannerObj=bannersArray.getJSONObject(i);
                        banner.setName(bannerObj.getString("name"));
                        banner.setStatus(bannerObj.getInt("status"));
                        // image_url is read as a path and appended to the server base address to
                        // form the full URL.
                        banner.setImageUrl("https://api.example"+bannerObj.getString("image_url"));
                        banners.add(banner);
                    }catch(Exception ignored){}
                }
                // A banner entry that lacks a field or has the wrong type is skipped by the inner
                // catch. If every entry fails, the list is empty and rotation does not start.
                if(banners!=null && banners.size()>0){
                    // Rotation starts only while the fragment is resumed. Otherwise the next
                    // onResume starts it from the loaded list.
                    if(isResumed()){
                        startBannerRotation();
                    }
                }
            }catch(Exception ignored){}
        }else {
            if (apiResponse.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            }
        }
    }
    /*** Stop banner rotation if running ***/
    private void stopBannerRotation(){
        // When no timer exists, bannerTimer is null and the resulting exception is swallowed, so
        // this can be called at any time.
        try {
            bannerTimer.cancel();
            bannerTimer.purge();
        }catch(Exception ex){}
        // Setting the field to null afterwards marks rotation as stopped.
        bannerTimer=null;
    }
    /*** Start banner rotation, every 5 seconds move to next banner; fetch banners if none are loaded ***/
    private void startBannerRotation(){
        // Cancelling first keeps at most one timer running when this is called from both onResume
        // and the banner response.
        stopBannerRotation(); //dispose any existing timer
        if(banners!=null && banners.size()>0){
            bannerTimer=new Timer();
            // The first banner appears after 300 ms, then the next one every 5000 ms at a fixed
            // rate.
            bannerTimer.scheduleAtFixedRate(new BannerTask(),300,5000);
        }
        else{
            // With an empty list, this requests banners, and a successful response calls back into
            // this method.
            fetchHomeBanners();
        }
    }
    /*** Move to next banner. If reaches end, move to start ***/
    private void showNextBanner(){
        // Runs on the UI thread, posted by BannerTask.
        if(banners!=null && banners.size()>0){
            // Wraps around. With 3 banners, index 2 becomes 3, and since 3 > 2 it is set back to
            // 0.
            bannerIndex++;
            if(bannerIndex>banners.size()-1){
                bannerIndex=0;
            }
            try{
                Banner banner=banners.get(bannerIndex);
                try {
                    ImageLoader.getInstance().displayImage(banner.getImageUrl(), bannerImage, DisplayOptions.default_image);
                }catch(Exception ignored){}
                // The strip becomes visible on the first banner shown, even if the image load
                // failed.
                bannersLayout.setVisibility(View.VISIBLE);
            }catch(Exception ignored){}
        }else {
            // With no banners the strip is removed from the layout.
            bannersLayout.setVisibility(View.GONE);
        }
    }
    /*** Rotating banner timer task***/
    private class BannerTask extends TimerTask {
        /**
         * Timer runs this on its own background thread, so the view changes are posted to the UI
         * thread. An exception while posting is ignored for that tick.
         */
        @Override
        public void run() {
            try{
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNextBanner();
                    }
                });
            }catch(Exception ignored){}
        }
    }
    /**
     * Handles only request code 55. On a grant, CALL_PHONE is checked again before the call intent
     * starts, and a denial or an empty result shows an error dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 55: {
                // An empty grantResults array counts as a denial and leads to the error dialog.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + "5550100"));
                        startActivity(callIntent);
                    }
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
                }
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cleared for every tile that reaches this handler, before its screen opens.
        app.setPendingAction("");
        if (v.getId() == R.id.llSendMoney) {
            app.trackEvent("Home","Send money");
            showSendMoney(true);
        } else if (v.getId() == R.id.myQr) {
            app.trackEvent("Home","My QR");
            openMyQr();
        } else if (v.getId() == R.id.btn_remittance) {
            app.trackEvent("Home","Remittance");
            showRemittance();
        } else if (v.getId() == R.id.institute) {
            app.trackEvent("Home","Institutional Payment");
            showInstitutionalPayment();
        } else if (v.getId() == R.id.frequently) {
            app.trackEvent("Home","Frequently Used");
            showFrequentlyUsed();
        } else if (v.getId() == R.id.merchant) {
            app.trackEvent("Home","Merchant");
            showMerchant();
        } else if (v.getId() == R.id.reload) {
            app.trackEvent("Home","Bill Payment & Reload");
            // This flag on the application is set only by the reload tile, before the bill screen
            // opens.
            app.billPaymentFromHome = true;
            showReload();
        }
    }


    /**
     * Returns false, like the other unused gesture callbacks, so only onFling acts.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Y grows downwards, so e1 minus e2 is positive for an upward swipe. Going from y=400 to y=320
     * gives 80 > 50 and opens the scanner. A shorter or downward fling returns false and nothing
     * happens.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        //if upward movement greater than 50 pixels take action
        if (e1.getY() - e2.getY() > 50) {
                //detect on vertical direction
                openQrScanner();
            return true;
        }
        return false;
    }
}
