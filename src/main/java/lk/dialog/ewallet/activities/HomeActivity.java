/*
 * Hosts the wallet's main screen: one fragment container whose content is swapped from a side
 * drawer, plus a floating button that opens the drawer on a tap and can be dragged around inside
 * the container. Drawer clicks go through drawerOnClick to show methods that replace the
 * container's fragment and push a back-stack entry, while showHome empties that stack and returns
 * to the dashboard. PIN-protected screens and reminders first add a PIN dialog and navigate only
 * from its success callback. Balance fetch and logout run as asynchronous API tasks whose
 * callbacks update the application object, and the container size cached in onWindowFocusChanged
 * bounds the button drag.
 */
package lk.dialog.ewallet.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Promotion;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.fragments.BalanceCheckFragment;
import lk.dialog.ewallet.fragments.BillPaymentFragment2;
import lk.dialog.ewallet.fragments.CalendarPageFragment;
import lk.dialog.ewallet.fragments.CustomerSupportFragment;
import lk.dialog.ewallet.fragments.DashboardFragment;
import lk.dialog.ewallet.fragments.GamesFragment;
import lk.dialog.ewallet.fragments.InformationFragment;
import lk.dialog.ewallet.fragments.InstitutePaymentFragment2;
import lk.dialog.ewallet.fragments.LanguageFragment;
import lk.dialog.ewallet.fragments.MerchantMapFragment;
import lk.dialog.ewallet.fragments.MerchantSearchFragment;
import lk.dialog.ewallet.fragments.MiniStatementFragment;
import lk.dialog.ewallet.fragments.PromotionViewFragment;
import lk.dialog.ewallet.fragments.TenagaVehicleFragment;
import lk.dialog.ewallet.fragments.TermsFragment;
import lk.dialog.ewallet.fragments.UtilityPaymentFragment;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    /**
     * Application object used here for the PIN, session token, balance, session clearing and event
     * tracking.
     */
    private MainApplication app;

    private FloatingActionButton fab;
    private DrawerLayout drawerLayout;
    private RelativeLayout drawerHeader;

    /**
     * Id of the drawer view last clicked, set at the start of drawerOnClick.
     */
    private int viewId = 0;
    /**
     * Raw screen coordinates where the current touch on the button went down; each move is
     * measured from this point to decide whether a drag has begun.
     */
    private float downRawX, downRawY;
    /**
     * Absolute distance from the down point on each axis at the latest move.
     */
    private float dragDeltaX, dragDeltaY;

    /**
     * Button size, read again on every move so the clamp keeps the whole button inside the
     * container.
     */
    private int viewHeight, viewWidth;
    /**
     * Container size in pixels, cached by onWindowFocusChanged; zero until then, and while zero
     * the drag has no bounds.
     */
    private int containerHeight, containerWidth;

    /**
     * Button position minus the raw touch point at touch down; adding it to later raw points keeps
     * the same spot of the button under the finger. Example: button at x 900 and touch at raw x
     * 950 give -50, so a finger at 700 puts the button at 650.
     */
    private float touchOffsetX, touchOffsetY;

    /**
     * Becomes true once either axis passes the threshold and stays true for the rest of the
     * gesture, so the button keeps following the finger even after it returns near the start
     * point; cleared on ACTION_UP.
     */
    private boolean dragging = false;
    /**
     * 0 means the gesture still counts as a tap, 2 means it became a drag; ACTION_UP toggles the
     * drawer only for 0.
     */
    private int dragState;
    /**
     * Pixels either axis must move before the touch becomes a drag, so small jitter during a tap
     * still counts as a tap.
     */
    private float dragThreshold = 50;

    /**
     * Progress indicator shown while the logout request runs and dismissed by its response
     * handler.
     */
    private ProgressDialog progressDialog;

    /**
     * When true, Back with the drawer closed does nothing.
     */
    boolean backBlocked = false;

    // Fragments
    private DashboardFragment homeFragment;
    /**
     * These fields, like homeFragment above, each cache one screen instance created on first use
     * and placed again on later visits instead of a new one.
     */
    private CustomerSupportFragment customerSupportFragment;
    private MerchantSearchFragment merchantFragment;
    private LanguageFragment languageFragment;
    private TermsFragment termsFragment;
    private InformationFragment informationFragment;
    private MiniStatementFragment miniStatementFragment;
    private TenagaVehicleFragment tenagaParkingFragment;
    private CalendarPageFragment calendarFragment;
    private MerchantMapFragment merchantMapFragment;
    private BalanceCheckFragment balanceFragment;
    private GamesFragment funAndGamesFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new PreloaderDialog(this);

        app = (MainApplication) getApplication();

        setContentView(R.layout.activity_home);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerHeader = (RelativeLayout) findViewById(R.id.drawerLayoutHeader);

        // Returning true for down, move and up keeps the rest of the gesture coming to this
        // listener; any other action returns false.
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchOffsetX = view.getX() - event.getRawX();
                        touchOffsetY = view.getY() - event.getRawY();

                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Each new gesture starts as a tap.
                        dragState = 0;
                        break;

                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        // A gesture whose moves never passed the threshold acts as a click on the
                        // button.
                        if (dragState == 0) {
                            toggleDrawer();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        dragDeltaX = Math.abs(downRawX - event.getRawX());
                        dragDeltaY = Math.abs(downRawY - event.getRawY());

                        viewHeight = view.getHeight();
                        viewWidth = view.getWidth();

                        if (dragDeltaX > dragThreshold || dragDeltaY > dragThreshold || dragging) {
                            dragging = true;

                            // Target position that keeps the grab point under the finger.
                            float targetX = event.getRawX() + touchOffsetX;
                            float targetY = event.getRawY() + touchOffsetY;


                            // Set bounds for the draggable view.
                            if (containerWidth > 0 && containerHeight > 0) {
                                // Bounds for x position.
                                if (targetX <= 0) {
                                    // Example: container width 1080 and button width 168 give a
                                    // limit of 912, so a target of 1000 is pinned at 912 and a
                                    // target of -20 at 0.
                                    view.setX(0);
                                } else if (targetX < (containerWidth - viewWidth)) {
                                    view.setX(targetX);
                                } else {
                                    view.setX(containerWidth - viewWidth);
                                }

                                // Bounds for y position.
                                if (targetY <= 0) {
                                    view.setY(0);
                                } else if (targetY < (containerHeight - viewHeight)) {
                                    view.setY(targetY);
                                } else {
                                    view.setY(containerHeight - viewHeight);
                                }
                            } else {
                                // Before the container size is known, the button follows the
                                // finger with no bounds.
                                view.setY(event.getRawY() + touchOffsetY);
                                view.setX(event.getRawX() + touchOffsetX);
                            }
                        }

                        if (dragging) {
                            dragState = 2;
                        }
                        break;

                    default:
                        return false;
                }
                return true;
            }
        });

        // Hides the button while the drawer is open and shows it again once the drawer closes.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string
                .close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                fab.hide();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                fab.show();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the toggle with the drawer's current open or closed state.
        drawerToggle.syncState();

        // The dashboard is placed before any reminder, so a reminder screen is pushed on top of it
        // and Back returns there.
        showHome();

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // Not relaunched from recents, so handle a reminder passed in the extras
            try {
                // If the extras or the "type" string are absent, this call throws and the empty
                // catch skips the reminder with no message.
                if (getIntent().getExtras().getString("type").equalsIgnoreCase("reminder")) {
                    Reminder reminder = (Reminder) getIntent().getExtras().get("reminder");
                    // Removing the extras before showing means a later read of this intent finds
                    // no reminder.
                    getIntent().removeExtra("reminder");
                    getIntent().removeExtra("type");

                    showReminder(reminder);
                }
            } catch (Exception e) {

            }
        }

        // Runs only when a token is present. The result lands in app.balance later, not
        // before onCreate returns.
        fetchBalance();
    }

    /**
     * Opens the balance screen with no PIN dialog in this method; the stored PIN is blanked first,
     * as in the PIN flows below.
     */
    private void showBalanceCheck() {
        app.setPin("");

        if (balanceFragment == null) {
            balanceFragment = new BalanceCheckFragment();
        }

        // replace swaps out the container's current fragment and the back-stack entry lets Back
        // restore the previous screen; most show methods below repeat these three steps.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, balanceFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The PIN dialog is added as a fragment, and the statement screen is pushed only from
     * onSuccess, so an error or cancel leaves the current screen in place.
     */
    private void showMiniStatement() {
        app.setPin("");
        PinEntryDialog pinEntryDialog = new PinEntryDialog();
        pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
            @Override
            public void onSuccess() {
                if (miniStatementFragment == null) {
                    miniStatementFragment = new MiniStatementFragment();
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragmentHolder, miniStatementFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

            @Override
            public void onError(int statusCode, String status) {
                // Codes 35 and 11 get a dialog whose action starts a support call; every other
                // code shows a plain error with the status text.
                if (statusCode == 35 || statusCode == 11) {
                    DialogUtils.showCallErrorWithAction(HomeActivity.this, statusCode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callSupport();
                        }
                    });
                } else {
                    DialogUtils.showErrorForCode(HomeActivity.this, statusCode, status);
                }
            }

            // Cancelling the PIN entry does nothing further.
            @Override
            public void onCancel() {

            }
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Added with a tag and no back-stack entry for the dialog itself.
        fragmentTransaction.add(pinEntryDialog, "PinEntryDialogFragment");
        fragmentTransaction.commit();

    }

    private void showCalendar() {
        if (calendarFragment == null) {
            calendarFragment = new CalendarPageFragment();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, calendarFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showCustomerSupport() {
        if (customerSupportFragment == null) {
            customerSupportFragment = new CustomerSupportFragment();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, customerSupportFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showMerchantFragment() {
        if (merchantFragment == null) {
            merchantFragment = new MerchantSearchFragment();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, merchantFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showLanguageFragment(){
        if (languageFragment == null) {
            languageFragment = new LanguageFragment();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, languageFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showTermsAndConditions() {
        if (termsFragment == null) {
            termsFragment = new TermsFragment();
        }

        // Set on every call because the instance is cached, and the other terms method below uses
        // its own instance with a different PDF.
        termsFragment.setPdfPath("terms/general/tc_en.pdf");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, termsFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * A new fragment on each call, since each one carries the promotion it shows; public, so other
     * code can open a promotion into this container.
     */
    public void showPromotionDetail(Promotion promotion) {
        PromotionViewFragment promotionViewFragment = new PromotionViewFragment();
        promotionViewFragment.setPromotion(promotion);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, promotionViewFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showInformation() {
        if (informationFragment == null) {
            informationFragment = new InformationFragment();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, informationFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showTenagaParking() {

        if (tenagaParkingFragment == null) {
            tenagaParkingFragment = new TenagaVehicleFragment();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, tenagaParkingFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void openChangePin() {
        startActivity(new Intent(HomeActivity.this, ChangePinActivity.class));
    }

    private void openTutorial() {
        startActivity(new Intent(HomeActivity.this, TutorialActivity.class));
    }

    /**
     * Without CALL_PHONE it only asks for the permission under request code 150, and
     * onRequestPermissionsResult places the call once granted, so the first tap shows the
     * permission prompt instead of calling.
     */
    private void callSupport() {
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 150);
        } else {
            // ACTION_CALL dials at once rather than opening the dialer.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:5550100"));
            startActivity(intent);
        }
    }

    /**
     * Sends the logout request asynchronously; the local session is cleared only later, in
     * handleLogoutResponse, once the reply arrives.
     */
    public void logout() {

        try {
            ApiRequest apiRequest = new ApiRequest("https://mobileapi.example/api/v3/userLogout", ApiRequest.HttpMethod.GET);

            ApiTask apiFetchTask = new ApiTask(HomeActivity.this, apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    handleLogoutResponse(apiResponse);
                }
            });

            // Shown before execute so it covers the wait; the response handler dismisses it.
            progressDialog.show();
            apiFetchTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Neither the status nor the body is read, so the session is cleared whatever the server
     * replied.
     */
    private void handleLogoutResponse(ApiResponse apiResponse) {
        // Hide Progress Dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        app.clearSession();
    }

    /**
     * The drawer sits at the END edge. When opening, the header is made visible and its fade-in is
     * posted to run 1 ms later, after openDrawer has returned.
     */
    private void toggleDrawer() {

        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);
            drawerHeader.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.FadeInRight).duration(500).playOn(drawerHeader);
                }
            }, 1);
        }
    }

    /**
     * Shared click handler for the drawer's views. Each recognised id logs an event under "Main"
     * and "Side Menu", opens its screen or activity, and then the drawer closes; unknown ids
     * return early and leave it as is.
     */
    @TargetApi(9)
    public void drawerOnClick(View view) {
        viewId = view.getId();

        // btn_back runs Back and then, matching none of the ids below, leaves through the final
        // else without a second drawer close.
        if (viewId == R.id.btn_back) {
            onBackPressed();
        }

        if (viewId == R.id.btnHome) {
            app.trackEvent("Main", "Side Menu", "Home");
            showHome();

        } else if (viewId == R.id.btnBalnce) { // Balance check.
            app.trackEvent("Main", "Side Menu", "Balance Check");
            showBalanceCheck();

        } else if (viewId == R.id.btnMerchant){ // Merchant.
            app.trackEvent("Main", "Side Menu", "Merchant Directory");
            showMerchantFragment();

        } else if (viewId == R.id.btnCalendar) { // Calendar.
            app.trackEvent("Main", "Side Menu", "Calender & Reminders");
            showCalendar();

        } else if (viewId == R.id.btnStatement) { // Mini statement.
            app.trackEvent("Main", "Side Menu", "Mini Statement");
            showMiniStatement();

        }  else if (viewId == R.id.btnTenagaParking) { // Tenaga Parking.
            app.trackEvent("Main", "Side Menu", "Tenaga Parking");
            showTenagaParking();

        } else if (viewId == R.id.btnInfo) { // Information.
            app.trackEvent("Main", "Side Menu", "Information");
            showInformation();

        } else if (viewId == R.id.btnTutorial) { // Tutorial.
            app.trackEvent("Main", "Side Menu", "Tutorial");
            openTutorial();

        } else if (viewId == R.id.btnContact
                || viewId == R.id.btReset) { // Contact.
            // Contact and reset both place the support call; only the tracked label differs.
            app.trackEvent("Main", "Side Menu", (viewId == R.id.btnContact) ? "Contact" : "Reset PIN");

            callSupport();

        }   else if (viewId == R.id.btnFunAndGames) { // Fun and Games.
            app.trackEvent("Main", "Side Menu", "Fun & Games");
            showFunAndGames();

        } else if (viewId == R.id.btnChangePin) {
            app.trackEvent("Main", "Side Menu", "Change PIN");
            openChangePin();

        }else if (viewId == R.id.btnChangeLanguage) {
            app.trackEvent("Main", "Side Menu", "Change language");
            showLanguageFragment();
        }  else if (viewId == R.id.btnTC) {
            app.trackEvent("Main", "Side Menu", "Terms & Conditions");
            showTermsAndConditions();
        } else if (viewId ==R.id.btCustomer){
            app.trackEvent("Main","Side Menu","Customer support");
            showCustomerSupport();
        } else if (viewId == R.id.btnLogout) { // Log out.

            // Logout runs only on confirm, and the tracked value records Yes or No. The drawer
            // closes right after the dialog is shown, before the user chooses.
            ConfirmationDialog confirmationDialog = new ConfirmationDialog();
            confirmationDialog.setTitle(getString(R.string.logout));
            confirmationDialog.setMessage(getString(R.string.logout_confirmation));
            confirmationDialog.setOkText(getString(R.string.yes));
            confirmationDialog.setCancelText(getString(R.string.no));

            confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onCancel() {
                    app.trackEventWithValue("Main", "Side Menu", "Log Out", "No");
                }

                @Override
                public void onConfirm() {
                    app.trackEventWithValue("Main", "Side Menu", "Log Out", "Yes");
                    logout();
                }
            });

            confirmationDialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");

        } else {
            // Unknown views leave the drawer as it is.
            return;
        }

        // Reached after every recognised id, including those that start another activity or only
        // show a dialog.
        drawerLayout.closeDrawer(Gravity.END);
    }

    public void showFunAndGames(){
            if(funAndGamesFragment==null){
            funAndGamesFragment=new GamesFragment();
        }

        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, funAndGamesFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * After PIN entry, the reminder's transaction type, compared case-insensitively, picks one of
     * three payment fragments and hands it the reminder; a new fragment is built each time, so the
     * reminder's values are not mixed with an earlier one.
     */
    private void showReminder(final Reminder reminder) {
        app.setPin("");
        final PinEntryDialog pinEntryDialog = new PinEntryDialog();
        pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
            @Override
            public void onSuccess() {
                Fragment fragment = null;

                if(reminder.getTransactionType().equalsIgnoreCase("TX_CTOB")) {
                    fragment = new BillPaymentFragment2();
                    ((BillPaymentFragment2)fragment).setAccountSelection(reminder);
                } else if(reminder.getTransactionType().equalsIgnoreCase("TX_CUBP")) {
                    fragment = new UtilityPaymentFragment();
                    ((UtilityPaymentFragment)fragment).setSavedAccount(reminder);
                } else if(reminder.getTransactionType().equalsIgnoreCase("TX_CIMP")) {
                    fragment = new InstitutePaymentFragment2();
                    ((InstitutePaymentFragment2)fragment).setBankAccount(reminder);
                } else {
                    // Unknown type: the PIN was accepted, but no screen is shown.
                    return;
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragmentHolder, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

            @Override
            public void onError(int statusCode, String status) {
                // Same error split as the mini statement flow.
                if (statusCode == 35 || statusCode == 11) {
                    DialogUtils.showCallErrorWithAction(HomeActivity.this, statusCode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callSupport();
                        }
                    });
                } else {
                    DialogUtils.showErrorForCode(HomeActivity.this, statusCode, status);
                }
            }

            @Override
            public void onCancel() {

            }
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(pinEntryDialog, "PinEntryDialogFragment");
        fragmentTransaction.commit();
    }

    /**
     * An open drawer is only closed; with it closed, Back pops the back stack or falls to the
     * default behaviour, unless backBlocked suppresses it.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            if (!backBlocked) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 150 is the request code callSupport uses.
        if (requestCode == 150) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is checked again before the call is placed.
                if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:5550100"));
                    startActivity(intent);
                }
            } else {
                // Empty results or a denial show the permission-denied message.
                DialogUtils.showError(HomeActivity.this, getString(R.string.call_perm_denied));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Caches the container size each time window focus changes, by which point layout has measured
     * it; the drag clamp reads these values.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        FrameLayout container = (FrameLayout) findViewById(R.id.fragmentHolder);

        containerHeight = container.getHeight();
        containerWidth = container.getWidth();
    }

    /**
     * Walks result, data, getSubscriberBalanceResponse and return, and stores availableAmount only
     * when that object's status is 5. An unsuccessful response, a missing key or a non-JSON body
     * leaves app.balance unchanged, with parse errors only printed.
     */
    private void handleBalanceResponse(ApiResponse apiResponse) {

        if (apiResponse.isSuccessful()) {
            try {

                JSONObject responseObject = new JSONObject(apiResponse.getBody());
                JSONObject dataObject = responseObject.getJSONObject("result").getJSONObject("data").getJSONObject("getSubscriberBalanceResponse").getJSONObject("return");
                int status = dataObject.getInt("status");
                if (status == 5) {
                    app.balance = dataObject.getDouble("availableAmount");

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The request runs asynchronously and its callback passes the response to
     * handleBalanceResponse.
     */
    private void fetchBalance() {

        // With an empty token no request is made, and app.balance keeps whatever it held.
        if (app.getSessionToken().length() > 0) {
            try {

                ApiRequest apiRequest = new ApiRequest("https://mobileapi.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                // Every balance request carries the X-Service header.
                apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));

                ApiTask apiFetchTask = new ApiTask(HomeActivity.this, apiRequest, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        handleBalanceResponse(apiResponse);
                    }
                });

                apiFetchTask.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to the dashboard from any depth by emptying the back stack before placing the
     * dashboard.
     */
    public void showHome() {
        FragmentManager fm = getSupportFragmentManager();
        try {
            if (fm.getBackStackEntryCount() > 0) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once; any
                // exception from the pop is ignored, so the dashboard is still placed.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {

        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();

            if (homeFragment == null) {
                homeFragment = new DashboardFragment();
            }

        // Unlike the other screens, this transaction skips the addToBackStack(null) step.
        fragmentTransaction.replace(R.id.fragmentHolder, homeFragment);
        // With no entry recorded, Back on the dashboard finds an empty stack and falls to the
        // activity's default.
        fragmentTransaction.commit();
        // Closes the options menu if it is open.
        closeOptionsMenu();

    }

    public void showMerchantMap() {
        if(merchantMapFragment==null){
           merchantMapFragment=new MerchantMapFragment();
        }

        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, merchantMapFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * A fresh terms fragment, so the cached general terms instance keeps its own PDF path.
     */
    public void showMoneyGramTerms() {
        TermsFragment moneyGramFragment=new TermsFragment();
        moneyGramFragment.setPdfPath("terms/moneygram/moneygram_tc_en.pdf");

        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, moneyGramFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
