/*
 * Shows the user's current bundle package in a header card and lists the packages available to
 * buy, with purchase confirmation, low-balance and result dialogs. When the view is created it
 * reads the stored credentials and builds two PackageSubscriber requesters, one per static list.
 * It loads subscribed packages at once and available packages 500 ms later. Results come back
 * through the PromotionCallback methods as numeric codes, success codes included, and each code's
 * view work is posted to the main-thread handler. A purchase goes through a balance check against
 * SIPProvider.balance, then an activation dialog (preceded by an override confirmation when a
 * subscription exists), then subscribePackage.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.RechargeOptionsActivity;
import com.elvalio.itelmobiledialer.dialogues.BundlePackageDetailsDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Both onFailure and onResponse receive codes from the requesters. Most view-changing branches of
 * onFailure are posted to uiHandler, so the views are only touched on the main thread.
 */
public class PackageFragment extends Fragment implements PromotionCallback
{
    /**
     * The two static lists belong to the class rather than the view. They survive recreation of
     * the view and are handed to the requesters by reference. The callback branches read them
     * after each request, so the adapter and the header card show what those lists hold at that
     * moment.
     */
    static ArrayList<PromotionPackage> subscribedPackages = new ArrayList<PromotionPackage>();
    static ArrayList<PromotionPackage> availablePackages = new ArrayList<>();

    private PackageAdapter packageAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Assigned only from the first element of subscribedPackages in showSelectedPackage. Once set,
     * the shown code never clears it, so the header card keeps a package even if a later load
     * returns an empty list.
     */
    private PromotionPackage selectedPackage;
    private String userName, password;
    /**
     * Chooses the purchase path: false opens the activation dialog directly, true first asks the
     * user to confirm overriding the existing bundle. It is set to true in showSelectedPackage and
     * never reset in the shown code.
     */
    private boolean hasSubscription = false;
    /**
     * Links two callbacks: case 31 sets it before reloading subscribed packages, and case 41 shows
     * the success dialog and clears it once the reloaded list is non-empty.
     */
    private boolean justSubscribed = false;
    /**
     * Parsed from the subscribed package's extra field; any value that is not an integer, null
     * included, leaves 0.
     */
    private int subscribedId = 0;
    private PackageSubscriber subscribedPackageRequester;
    private PackageSubscriber availablePackageRequester;
    private Handler uiHandler;
    private RecyclerView packageList;
    public String selectedPackageName;
    /**
     * Backs getInstance, so every caller of that method gets one fragment object for the life of
     * the process.
     */
    private static PackageFragment sharedInstance = null;

    private TextView packageDetailsText, freeCallText, priceText, ratesText, minutesText, notSubscribedPlaceholder, availableMinsText, unsubscribeText;
    private TextView expiryValueText, remainingDaysText;
    private LinearLayout bgSwitchLayout, bundleBackground, currentPackageLayout;
    private RadioButton packageRadioButton;
    private View rootView;
    /**
     * Kept as a field so the OK and Cancel listeners created in showLowBalanceDialog can dismiss
     * the same dialog.
     */
    Dialog confirmDialog;

    private SharedPreferences prefs;

    /**
     * Lazily creates the single instance on first call and returns that same object on every later
     * call.
     */
    public static Fragment getInstance() {
        if (sharedInstance == null)
            sharedInstance = new PackageFragment();
        return sharedInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_package, container, false);

        // Bound to the main looper because the requesters may call back from other threads; every
        // callback branch that touches a view or shows a dialog goes through this handler.
        uiHandler = new Handler(Looper.getMainLooper());

        // Credentials come from the private "MobileDialer" preferences. If a key is missing, an
        // empty string is passed to the requesters rather than null.
        prefs = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = prefs.getString("username", "");
        password = prefs.getString("password", "");

        bgSwitchLayout = (LinearLayout) rootView.findViewById(R.id.bgSwitch);
        currentPackageLayout = (LinearLayout) rootView.findViewById(R.id.currentPackage);
        packageDetailsText = (TextView) rootView.findViewById(R.id.package_details);
        freeCallText = (TextView) rootView.findViewById(R.id.freecall_description);
        priceText = (TextView) rootView.findViewById(R.id.package_price);
        ratesText = (TextView) rootView.findViewById(R.id.package_rates);
        minutesText = (TextView) rootView.findViewById(R.id.package_minutes);
        packageRadioButton = (RadioButton) rootView.findViewById(R.id.package_radio_button);
        notSubscribedPlaceholder = (TextView) rootView.findViewById(R.id.not_subscribed_place_holder);
        availableMinsText = (TextView) rootView.findViewById(R.id.available_mins);
        unsubscribeText = (TextView) rootView.findViewById(R.id.subscribed_package_unsubscribe);
        bundleBackground = (LinearLayout) rootView.findViewById(R.id.bundle_background);
        expiryValueText = (TextView) rootView.findViewById(R.id.expiry_value);
        remainingDaysText = (TextView) rootView.findViewById(R.id.remaining_days_value);

        // Starting state before any data arrives: only the not-subscribed placeholder is visible.
        // showSelectedPackage swaps it for the bundle card once a subscribed package exists.
        bundleBackground.setVisibility(View.GONE);
        notSubscribedPlaceholder.setVisibility(View.VISIBLE);
        availableMinsText.setVisibility(View.GONE);
        unsubscribeText.setVisibility(View.GONE);

        packageList = (RecyclerView) rootView.findViewById(R.id.available_package_list);

        layoutManager = new LinearLayoutManager(getActivity());
        packageList.setLayoutManager(layoutManager);
        // The adapter starts with a null list and shows zero rows until case 21 hands it the
        // available packages.
        packageAdapter = new PackageAdapter();
        packageList.setAdapter(packageAdapter);
        // The two requesters share the handler, credentials and callback, but each receives a
        // different static list, and onFailure later reads the list that belongs to each request.
        subscribedPackageRequester = new PackageSubscriber(getActivity(), uiHandler, userName, password, subscribedPackages, this, true);
        availablePackageRequester = new PackageSubscriber(getActivity(), uiHandler, userName, password, availablePackages, this, true);
        // Subscribed packages are requested now and available packages 500 ms later through
        // refreshRunnable, so the two requests do not start at the same moment.
        subscribedPackageRequester.loadSubscribedPackages();
        uiHandler.postDelayed(refreshRunnable, 500);

        unsubscribeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    /**
     * Posted once from onCreateView; it only starts the available-package request, whose outcome
     * arrives as codes such as 21 or 34.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            availablePackageRequester.loadAvailablePackages();
        }
    };

    public void onCancel(View view) {

        view.getId();
    }

    /**
     * Called only from case 31, after a successful subscription. The argument 2 is passed through
     * to the requester unchanged. Case 51 is the branch that shows the auto-renew toast and
     * reloads the subscribed list.
     */
    private void refreshPackages() {
        subscribedPackageRequester.updateAutoRenew(2);
    }

    /**
     * Renders the subscribed package into the header card. It always posts to uiHandler, so when
     * it is called from the case 41 runnable the card updates on a later main-loop pass, after the
     * success dialog from that same runnable has been created.
     */
    private void showSelectedPackage() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only index 0 is ever shown. When the list has several subscriptions, the
                    // remaining ones do not appear in the header card.
                    if (subscribedPackages != null) {
                        if(subscribedPackages.size() > 0) {
                            selectedPackage = subscribedPackages.get(0);
                        }
                    }

                    if (selectedPackage != null)
                    {
                        hasSubscription = true;
                        try {
                            // The extra field is read as the numeric subscription id. For example,
                            // "17" gives 17, while null or "abc" throws and the catch stores 0.
                            subscribedId = Integer.parseInt(selectedPackage.getExtra());
                        } catch (Exception e) {
                            subscribedId = 0;
                        }
                        selectedPackageName = selectedPackage.getCode();
                        // The id holds colon-separated fields: name, then minutes, then rates. For
                        // example, "Canada:100 min:2c" gives three parts, and the name "Canada"
                        // fills both the details text and the "Free calls to" line.
                        String[] pkgDetail = selectedPackage.getId().split(":");
                        notSubscribedPlaceholder.setVisibility(View.GONE);
                        bundleBackground.setVisibility(View.VISIBLE);

                        if (selectedPackage.getId() != null)
                        {
                            packageRadioButton.setChecked(true);
                            packageDetailsText.setText(pkgDetail[0]);
                            freeCallText.setText("Free calls to " + pkgDetail[0]);
                            if (pkgDetail.length > 1) {
                                // The header shows minutes parsed from getAvailableMinutes rather
                                // than the second id field. The list rows, by contrast, show
                                // pkgDetail[1] as text.
                                minutesText.setText(parseMinutes(selectedPackage.getAvailableMinutes()) + "min");
                            }
                            if (pkgDetail.length > 2) {
                                ratesText.setText(pkgDetail[2]);
                            }
                        }

                        if (selectedPackage.getDeactivateTime() != null) {
                            expiryValueText.setText(selectedPackage.getDeactivateTime());

                            String str_date = selectedPackage.getDeactivateTime();
                            Date endDate = null;
                            // Both the current time and the expiry go through the same pattern in
                            // the default time zone, so the subtraction below compares like with
                            // like.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Formatting the current time and parsing it back drops the
                            // milliseconds, so the remaining time is a whole number of seconds.
                            String currentDateAndTime = formatter.format(new Date());
                            long bundleTimeRemaining = 0;
                            long daysRemaining = 0;

                            try {
                                Date currentDate = (Date) formatter.parse(currentDateAndTime);
                                // the package stays valid until the end of its expiry day
                                endDate = (Date) formatter.parse(str_date + " 23:59:59");

                                long expiryDateMilliseconds = endDate.getTime();
                                long currentDateMilliseconds = currentDate.getTime();

                                // Only a future expiry produces a remaining time. If the expiry
                                // has passed, equals now, or failed to parse, both counters stay 0
                                // and the else branch below shows "0 days".
                                if(currentDate.before(endDate)) {
                                    bundleTimeRemaining = expiryDateMilliseconds - currentDateMilliseconds;
                                    // Integer division floors to whole days. For example, 36 hours
                                    // left gives 1, shown as "1 day", while 18 h 30 min left gives
                                    // 0 and falls into the hours-and-minutes branch.
                                    daysRemaining = bundleTimeRemaining / (1000*60*60*24);
                                }
                            } catch (ParseException e) {
                                // A parse failure only logs. The counters remain 0, so the card
                                // still shows "0 days" while the expiry text already holds the raw
                                // string.
                                e.printStackTrace();
                                Log.v("alee", "Data Cal Error: " + e.getMessage());
                            }

                            Log.v("bundleTimeRemaining", String.valueOf(daysRemaining));

                            if (bundleTimeRemaining > 0) {
                                if(daysRemaining == 1)
                                    remainingDaysText.setText(daysRemaining + " day");
                                else if (daysRemaining < 1) {
                                    // Splits the sub-day remainder into hours and minutes. For
                                    // example, 66,600,000 ms gives 66,600 s, Hours = 66600/3600 =
                                    // 18, Minutes = (66600 − 64800)/60 = 30, which displays "18 hr
                                    // and 30 min".
                                    final long seconds = bundleTimeRemaining / 1000;
                                    int Hours = (int) (seconds / 3600);
                                    int Minutes = (int) ((seconds - (Hours * 3600)) / 60);
                                    remainingDaysText.setText(String.valueOf(Hours) + " hr and " + String.valueOf(Minutes) + " min");
                                }
                                else
                                    remainingDaysText.setText(daysRemaining + " days");
                            }
                            else
                                remainingDaysText.setText(daysRemaining + " days");
                        }

                        // getDuration holds the package price here; the buy paths parse the same
                        // field as the amount to compare with the balance.
                        if (selectedPackage.getDuration() != null)
                            priceText.setText("$" + selectedPackage.getDuration());

                        // Marks the card as selected with the selected-state background drawable.
                        bgSwitchLayout.setBackground(getResources().getDrawable(R.drawable.packages_bg_shape_selected));


                        currentPackageLayout.setVisibility(View.VISIBLE);
                        availableMinsText.setVisibility(View.GONE);
                        unsubscribeText.setVisibility(View.GONE);
                    }
                    else {
                        // This branch runs only while selectedPackage has never been set. Once it
                        // is set, an empty subscribed list no longer brings the placeholder back.
                        notSubscribedPlaceholder.setVisibility(View.VISIBLE);
                        bundleBackground.setVisibility(View.GONE);
                        availableMinsText.setVisibility(View.GONE);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called after the available list arrives (case 21). It sends loadSubscriptionDetails only
     * while the static PackageSubscriber.nonceReceived flag is false; once that flag is true, this
     * method sends nothing.
     */
    private void requestSubscribedPackages()
    {
        if (!PackageSubscriber.nonceReceived) {
            Log.i("jsmith", "Sending subscribedPackageList request with saved nonce");
            subscribedPackageRequester.loadSubscriptionDetails();
        }
    }

    /**
     * Dispatches on the requester's code. Codes 3, 33 and 6 only log. The other handled codes post
     * their work to uiHandler, and unlisted codes are ignored.
     */
    @Override
    public void onFailure(int failureCode) {
        FragmentActivity activity = getActivity();
        switch (failureCode)
        {
            case 3 :
                Log.e("PackageActvity","Validation Failure");
                break;
            case 4 :
                // Attachment is checked when the callback arrives, not when the posted runnable
                // runs. Any branch that needs a context therefore relies on the fragment still
                // being attached at that later point.
                if(isAdded() && activity != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            showAlert(getString(R.string.package_timeout));
                        }
                    });
                }
                break;
            case 21 :
                if(isAdded() && activity != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // The adapter is pointed at the shared static list only when it is
                            // non-empty. After an empty result it keeps its previous list, or
                            // shows zero rows if it never received one.
                            if (availablePackages.size() > 0)
                                packageAdapter.setPackages(availablePackages);
                            requestSubscribedPackages();
                        }
                    });
                }
                break;
            case 31 :
                if(isAdded() && activity != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // Progress display is turned off on both requesters before the
                            // follow-up reload and the auto-renew update, which both run right
                            // after a purchase.
                            subscribedPackageRequester.setShowProgress(false);
                            // The success message waits for this reload, which brings the
                            // package just subscribed and its expiry (case 41).
                            justSubscribed = true;
                            subscribedPackageRequester.loadSubscribedPackages();
                            availablePackageRequester.setShowProgress(false);
                            refreshPackages();
                        }
                    });
                }
                break;
            case 41 :
                if(isAdded() && activity != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            showSelectedPackage();
                            // Clearing the flag stops later case 41 reloads from repeating the
                            // dialog. If the reload comes back empty, the flag stays set and the
                            // dialog waits for a later case 41 that has a package.
                            if (justSubscribed && subscribedPackages.size() > 0) {
                                justSubscribed = false;
                                showSuccessDialog("Subscription successful.Your package will be expired on " + subscribedPackages.get(0).getDeactivateTime());
                            }
                        }
                    });
                }
                break;
            case 34 :
                if(isAdded() && activity != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // The timeout alert appears only when nothing has been loaded. A
                            // timeout while an earlier list is still shown passes silently.
                            if (availablePackages.size() == 0)
                            {
                                showAlert(getString(R.string.package_timeout_available_package));
                            }
                        }
                    });
                }
                break;
            case 35 :
                if(isAdded() && activity != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // Same rule for the subscribed list: a timeout alert appears only when
                            // no subscription is held in the list.
                            if (subscribedPackages.size() == 0)
                            {
                                showAlert(getString(R.string.package_timeout_subscribe_package));
                            }
                        }
                    });
                }
                break;
            case 33 :
                Log.e("PackageActvity","Subscription Failure");
                break;
            case 6 :
                Log.e("PackageActvity", "Second Parse Receive Failure");
                break;
            case 51 :
                if(isAdded() && activity != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // After the toast, the subscribed list is reloaded, and that reload
                            // leads back to the card refresh in case 41.
                            Toast.makeText(getActivity(), getResources().getString(R.string.auto_renew_status_changed_successfully), Toast.LENGTH_LONG).show();
                            subscribedPackageRequester.loadSubscribedPackages();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onResponse(final int responseCode, final String readMessage) {

        switch (responseCode) {
            case 32:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(getString(R.string.package_subscription_failed) + " " + readMessage);
                    }
                });
                break;
        }
    }

    /**
     * A plain message dialog with one OK button that just closes it. Nothing is shown once the
     * fragment has no activity, and exceptions raised while building or showing the dialog are
     * only printed.
     */
    private void showAlert(String alertText) {

        try {
            if (getActivity() == null) {
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(alertText);
            alert.setNeutralButton(android.R.string.ok, null);
            Log.d("RateFragment", "Showing alert dialog: " + alertText);
            AlertDialog dlg = alert.create();

            dlg.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used instead of a direct activation when hasSubscription is true. Choosing Continue opens
     * the same activation dialog, so an override needs two confirmations before subscribePackage
     * runs.
     */
    private void confirmSubscription(final int packageId, final String packageName)
    {
        try {
            if (getActivity() == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("You are already subscribed to a bundle. Purchasing this one will override the existing one. Do you want to continue?");
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    showActivationDialog(packageId, packageName);
                }
            });

            builder.create().show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shown after a completed purchase. Pressing OK sends a local broadcast with the package
     * intent action and an empty "refresh_package_list" extra. Any receiver registered for that
     * action with LocalBroadcastManager can react to it.
     */
    private void showSuccessDialog(String alertText) {

        try {

            if (getActivity() == null) {
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(alertText);
            alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent notifyDataSetChanged = new Intent("com.elvalio.itelmobiledialer.packageintent");
                    notifyDataSetChanged.putExtra("refresh_package_list", "");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notifyDataSetChanged);
                }
            });
            AlertDialog dlg = alert.create();

            dlg.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends the same clock time to both "yyyy-MM-dd" strings so they match the full pattern,
     * then floors the millisecond difference to whole days. For example, dates ten days apart give
     * "10", and a first date later than the second gives a negative count. If either date fails to
     * parse, the method returns null.
     */
    public String daysBetween(String szData1, String szData2){

        szData1 = szData1 + " " + "12:56:50";
        szData2 = szData2 + " " + "12:56:50";

        SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String daysdiff = null;
        try {

            Date oldDate = formatter.parse(szData1);
            Date currentDate = formatter.parse(szData2);

            System.out.println(oldDate);

            long diff = currentDate.getTime() - oldDate.getTime();

            long seconds = diff / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            daysdiff = String.valueOf(days);
            // The order check only adds log output; the returned count is the same either way.
            if(oldDate.before(currentDate)){

                Log.e("oldDate", "is previous date");
                Log.e("Difference: ", " seconds: " + seconds + " minutes: " + minutes + " hours: " + hours + " days: " + days);

            }
            System.out.println("DiffOfDate " + days);
        } catch (ParseException e) {


            e.printStackTrace();
        }

        return daysdiff;

    }

    /**
     * Shows the custom confirmation layout with the package name; a touch outside does not close
     * it. OK calls subscribePackage and dismisses at once without waiting. The outcome arrives
     * later through onFailure or onResponse, where case 31 reloads the lists and code 32 shows the
     * failure text.
     */
    private void showActivationDialog(final int packageId, final String packageName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.activity_bundle_selection_dialog, null);

        builder.setView(dialogLayout);

        TextView dialogTitle = (TextView)dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.activate_bundle_confirmation);

        TextView dialogMsg = (TextView)dialogLayout.findViewById(R.id.dialog_content);
        dialogMsg.setText(packageName);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        Button okBtn = (Button)dialogLayout.findViewById(R.id.ok_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribedPackageRequester.subscribePackage(packageId);
                dialog.dismiss();
            }
        });

        Button cancelBtn = (Button)dialogLayout.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Takes the second line of the text and keeps only its digits. For example, "Bundle\n 120
     * minutes" gives 120, and "1h 30m" on that line gives 130. A null input returns 0.
     */
    private int parseMinutes(String pkgDetails)
    {
        if(pkgDetails != null) {
            String[] lines = pkgDetails.split("\n");
            int min = 0;
            String numOnly;
            // The text needs at least two lines. With fewer, lines[1] throws outside the local
            // try, and the exception reaches the caller's catch in showSelectedPackage.
            numOnly = lines[1].trim();
            numOnly = numOnly.replaceAll("\\D", "");
            // No digits at all, or a number too large for an int, makes parseInt throw; the catch
            // prints it and the method returns 0.
            try {
                min = Integer.parseInt(numOnly);
                System.out.println("min = " + min);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            return min;
        }
        return 0;
    }

    /**
     * Builds a fresh untitled dialog on each call and stores it in confirmDialog. Its views are
     * looked up after setContentView, and the Top-up button opens the recharge screen before
     * dismissing.
     */
    public void showLowBalanceDialog() {

        confirmDialog = new Dialog(getActivity());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.layout_confirmation_dialog);
        confirmDialog.show();
        confirmDialog.setCancelable(true);

        TextView confirmationMessage = (TextView) confirmDialog.findViewById(R.id.confirmation_message);
        confirmationMessage.setText(R.string.low_balance_bundle_purchase);

        Button buttonOK = (Button) confirmDialog.findViewById(R.id.buttonOK);
        buttonOK.setText(R.string.menu_topup);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTopUp();
                confirmDialog.dismiss();
            }
        });

        Button buttonCancel = (Button) confirmDialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Started with plain startActivity, so no result comes back to this fragment from the recharge
     * screen.
     */
    private void openTopUp() {
        startActivity(new Intent(getActivity(), RechargeOptionsActivity.class));
    }

    /**
     * Request code 200 comes from the details screen launched by a list row. A result carrying
     * "package_id_to_activate" runs the same balance check and dialog choice as a click on a row's
     * radio button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200)
        {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null && data.getExtras() != null && data.hasExtra("package_id_to_activate"))
                {
                    double currentBalance = 0;
                    double packageValue= 0;

                    try {
                        // Parse failures leave their value at 0. For example, balance "5" with an
                        // unparsable price gives 5 ≥ 0, so activation proceeds. An unparsable
                        // balance against price "10" gives 0 ≥ 10, which shows the low-balance
                        // dialog.
                        currentBalance = Double.parseDouble(SIPProvider.balance);
                        String packageValueStr = data.getStringExtra("package_value_to_activate");
                        packageValue = Double.parseDouble(packageValueStr);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (currentBalance >= packageValue)
                    {
                        if (!hasSubscription) {
                            // hasExtra has already confirmed the key exists, so -1 is returned
                            // only when the value was stored as a type other than int.
                            int packageId = data.getIntExtra("package_id_to_activate", -1);
                            String packageName = data.getStringExtra("package_name_to_activate");

                            showActivationDialog(packageId, packageName);
                        } else {
                            confirmSubscription(data.getIntExtra("package_id_to_activate", -1),data.getStringExtra("package_name_to_activate"));
                        }
                    }
                    else {
                        showLowBalanceDialog();
                    }
                }
                else if (data != null && data.getExtras() != null && data.hasExtra("package_id_to_unsubscribe"))
                {
                }
            }
        }
    }
    /**
     * Shows three kinds of rows: one empty-state row when the list is empty, one package row per
     * package, and a trailing information row.
     */
    public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Holds the list given to setPackages by reference, so it shows whatever the shared static
         * list contains at the next rebind.
         */
        private ArrayList<PromotionPackage> packages = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Log.d("Package", "ViewType: "+viewType);
            // 10 is the empty-state row, 30 the information row, and any other type (60 from
            // getItemViewType) a package row.
            if(viewType == 10) {
                View emptyList = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                return new EmptyViewHolder(emptyList);
            }
            else if(viewType == 30) {
                View pkgTerms = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package_information, parent, false);
                return new PackageInfoViewHolder(pkgTerms);
            }
            else
            {
                View packageItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package, parent, false);
                return new PackageViewHolder(packageItem);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            try {
                if (holder instanceof PackageViewHolder) {
                    PackageViewHolder packageHolder = (PackageViewHolder) holder;
                    packageHolder.bind(position);
                }
                else if (holder instanceof EmptyViewHolder){
                    EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
                    // The empty row's text is set on every bind, so a recycled holder always shows
                    // the no-data message.
                    emptyHolder.emptyText.setText(R.string.no_package_data_available);
                }
                else if(holder instanceof PackageInfoViewHolder){
                    // The information row needs no data, since its content comes entirely from its
                    // layout.
                    PackageInfoViewHolder packageInfoViewHolder = (PackageInfoViewHolder)holder;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // one extra row at the end holds the package information item
        @Override
        public int getItemCount() {
            // For example, three packages give four rows: positions 0–2 are packages and position
            // 3 is the information row. An empty list gives the single empty row, and a null list
            // gives none.
            if(packages == null)
                return 0;
            else if(packages.size() == 0)
                return 1;
            else
                return packages.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Matches getItemCount: an empty list has only position 0, which maps to the empty
            // row, and the position equal to the size is the trailing information row.
            if(packages == null || packages.size() == 0)
                return 10;
            else if(position == packages.size())
                return 30;
            else
                return 60;
        }

        /**
         * Stores the reference itself rather than a copy, then rebinds every row.
         */
        public void setPackages(ArrayList<PromotionPackage> plans) {
            try {
                packages = plans;
                notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        public class PackageViewHolder extends RecyclerView.ViewHolder {
            private TextView packageDetailsText, freeCallText, priceText, ratesText, minutesText, expiryMsgText, expiryValueText, periodText;
            private LinearLayout expiryLayoutAvailable, expiryLayout, backgroundLayout;
            private RadioButton radioButton;

            public PackageViewHolder(View itemView) {
                super(itemView);

                packageDetailsText = (TextView) itemView.findViewById(R.id.package_details);
                minutesText = (TextView) itemView.findViewById(R.id.package_minutes);
                ratesText = (TextView) itemView.findViewById(R.id.package_rates);
                priceText = (TextView) itemView.findViewById(R.id.package_price);
                freeCallText = (TextView) itemView.findViewById(R.id.freecall_description);
                radioButton = (RadioButton) itemView.findViewById(R.id.package_radio_button);
                backgroundLayout = (LinearLayout) itemView.findViewById(R.id.bundle_background);
                expiryMsgText = (TextView) itemView.findViewById(R.id.expiry_msg_for_available_bundles);
                expiryValueText = (TextView) itemView.findViewById(R.id.expiry_value_for_available_bundles);
                expiryLayoutAvailable = (LinearLayout) itemView.findViewById(R.id.expiry_layout_for_available_bundles);
                expiryLayout = (LinearLayout) itemView.findViewById(R.id.expiry_layout);
                periodText = (TextView) itemView.findViewById(R.id.pkg_period_value);
            }

            /**
             * Runs the same buy flow as the radio button click for the package at this position.
             * The package's code field is parsed as the numeric id passed to activation.
             */
            public void buyPackage(final int position){

                try {
                    PromotionPackage bundle = packages.get(position);
                    final PromotionPackage pkgCopy = bundle;
                    final String[] pkgDetail = bundle.getId().split(":");

                    double currentBalance = 0;
                    double packageValue= 0;

                    try {
                        // Same balance check as the radio button click. Any failure here,
                        // including a non-numeric packageCode, is logged and no dialog is shown.
                        currentBalance = Double.parseDouble(SIPProvider.balance);
                        Log.i("jsmith", "[chk2] SIPProvider.currentBalance = " + SIPProvider.balance);
                        packageValue = Double.parseDouble(bundle.getDuration());
                        Log.i("jsmith", "[chk3] price = " + packageValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (currentBalance >= packageValue) {
                        Log.i("jsmith", "has enough balance to buy this package");

                        if (!hasSubscription) {
                            // A non-numeric code makes parseInt throw; the outer catch prints it
                            // and no dialog appears.
                            showActivationDialog(Integer.parseInt(pkgCopy.code), pkgDetail[0]);
                        } else {
                            confirmSubscription(Integer.parseInt(pkgCopy.code), pkgDetail[0]);
                        }
                    }
                    else {
                        Log.i("jsmith", "NOT enough balance to buy this package");
                        showLowBalanceDialog();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }

            /**
             * Fills one recycled row from the package at this position and installs two click
             * handlers: the radio button starts a purchase, and the card opens the details screen.
             */
            public void bind(final int position)
            {
                try
                {
                    final PromotionPackage bundle = packages.get(position);
                    final PromotionPackage pkgCopy = bundle;

                    // A value from 0 to 9 derived from the position; for example, row 23 gives 3.
                    // It is only passed on to the details screen.
                    final int randomColor = position % 10;

                    // Reset on every bind because holders are recycled and may carry state from
                    // another row.
                    backgroundLayout.setBackgroundColor(PackageFragment.this.getResources().getColor(R.color.white));

                    expiryLayout.setVisibility(View.GONE);
                    expiryLayoutAvailable.setVisibility(View.VISIBLE);

                    String days;

                    // When both the deactivate time and the token are present, the token itself is
                    // shown as the period in days. Otherwise the period is daysBetween of two
                    // fixed dates written here, so every such row shows the same day count.
                    if (bundle.getDeactivateTime() != null && bundle.getToken() != null) {

                        System.out.println("both date okkkk");

                        days = daysBetween(bundle.getExpiry(), bundle.getDeactivateTime());
                        System.out.println("difff " + bundle.getToken());
                        periodText.setText(bundle.getToken() +" days");
                    }
                    else {
                        days = daysBetween("2015-11-25", "2015-12-31");
                        System.out.println("difff " + days);
                        periodText.setText(days +" days");
                    }

                    final String[] pkgDetail = bundle.getId().split(":");

                    System.out.println("pkgInfoLength = "+pkgDetail.length);
                    System.out.println("bundle.getPackageName = "+bundle.getId());
                    System.out.println("bundle.deactivationTime "+bundle.deactivateTime);

                    System.out.println("Printing package information.............");

                    for(int i=0; i<pkgDetail.length;i++){
                        System.out.println(i+" "+pkgDetail[i]);
                    }

                    // Same colon-separated id as in the header: the name is always shown, while
                    // minutes and rates appear only when the split produced those parts. A
                    // recycled row with fewer parts keeps the old minutes or rates text.
                    packageDetailsText.setText(pkgDetail[0]);
                    if (pkgDetail.length > 1)
                        minutesText.setText(pkgDetail[1]);
                    if (pkgDetail.length > 2)
                        ratesText.setText(pkgDetail[2]);
                    priceText.setText("$" + bundle.getDuration());
                    freeCallText.setText("Free calls to " + pkgDetail[0]);

                    if (bundle.getDeactivateTime() != null)
                        System.out.println("bundle.getDeactivationTime "+bundle.getDeactivateTime());

                    // Cleared on each bind so a recycled row never appears selected.
                    radioButton.setChecked(false);

                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // The button is unchecked again straight away, so it acts as a buy
                                // trigger and never stays checked.
                                radioButton.setChecked(false);

                                double currentBalance = 0;
                                double packageValue= 0;

                                try {
                                    // As in onActivityResult, a failed parse leaves its value at
                                    // 0. An unparsable price therefore passes the check, and an
                                    // unparsable balance fails it for any positive price.
                                    currentBalance = Double.parseDouble(SIPProvider.balance);
                                    Log.i("jsmith", "[chk2] SIPProvider.currentBalance = " + SIPProvider.balance);
                                    packageValue = Double.parseDouble(bundle.getDuration());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (currentBalance >= packageValue) {
                                    if (!hasSubscription) {
                                        showActivationDialog(Integer.parseInt(pkgCopy.code), pkgDetail[0]);
                                    } else {
                                        confirmSubscription(Integer.parseInt(pkgCopy.code), pkgDetail[0]);
                                    }
                                } else {
                                    showLowBalanceDialog();
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    // The card click passes the row's fields as extras. A non-numeric package code
                    // throws at the packageID extra before startActivityForResult runs, so no
                    // details screen opens.
                    backgroundLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Only the details screen opens here; its result comes back
                                // through request code 200, which runs the balance check and its
                                // dialog.
                                Intent iPackageDetailsDialogue = new Intent(PackageFragment.this.getActivity(), BundlePackageDetailsDialogue.class);
                                iPackageDetailsDialogue.putExtra("packageName", pkgDetail[0]);

                                if (pkgDetail.length > 1)
                                    iPackageDetailsDialogue.putExtra("minutesAvailable", pkgDetail[1]);

                                iPackageDetailsDialogue.putExtra("packagePrice", bundle.getDuration());

                                if (pkgDetail.length > 2)
                                    iPackageDetailsDialogue.putExtra("ratePerMinute", pkgDetail[2]);

                                iPackageDetailsDialogue.putExtra("expiryDate", bundle.getDeactivateTime());
                                iPackageDetailsDialogue.putExtra("packageID", Integer.parseInt(pkgCopy.code));

                                iPackageDetailsDialogue.putExtra("randomColor", randomColor);
                                // List rows are always sent as not subscribed, whatever
                                // hasSubscription holds.
                                iPackageDetailsDialogue.putExtra("isSubscribed", 0);

                                // Started from the fragment rather than the activity, so the
                                // result with request code 200 is delivered to this fragment's
                                // onActivityResult.
                                PackageFragment.this.startActivityForResult(iPackageDetailsDialogue, 200);
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        /**
         * Carries no fields, because the information row's content comes entirely from its layout.
         */
        public class PackageInfoViewHolder extends RecyclerView.ViewHolder {
            public PackageInfoViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Keeps the empty-state text view so onBindViewHolder can set the no-data message without
         * looking it up again.
         */
        public class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyText;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                emptyText = (TextView) itemView.findViewById(R.id.empty_description);
            }
        }
    }
}
