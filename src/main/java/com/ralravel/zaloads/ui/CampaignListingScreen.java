/*
 * Runs the app's main screen: a navigation drawer whose header shows the cached user profile, a
 * container whose list fragment is swapped from the drawer, and a survey bottom sheet. onCreate
 * sets up the toolbar and drawer, fills the header through initDialogs, shows the campaign list
 * fragment and then sets up the bottom sheet. That order matters because setupBottomSheet reads
 * the user that initDialogs loads. A drawer pick either swaps the fragment after a 700 ms delay or
 * opens another screen or dialog after 500 ms. The activity is registered on the default EventBus
 * from onCreate to onDestroy and posts TypedValue events when a file is chosen or storage
 * permission is granted.
 */
package com.ralravel.zaloads.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adview.AudienceManagerFragment;
import com.ralravel.zaloads.adview.CampaignListFragment;
import com.ralravel.zaloads.adview.FileManagerFragment;
import com.ralravel.zaloads.adview.TransactionHistoryFragment;
import com.ralravel.zaloads.analytics.AnalyticsTracker;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.StorageManager;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;
import com.ralravel.zaloads.uicomponent.CircleImageView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Gets drawer picks through onNavigationItemSelected and file picks through onFileSelection;
 * setNotificationCount, showLogoutDialog, handlePause and the search view are inherited methods
 * called from here.
 */
public class CampaignListingScreen extends NotificationActivity implements NavigationView.OnNavigationItemSelectedListener, FileChooserDialog.FileCallback {
    public static final String TAG = CampaignListingScreen.class.getSimpleName();
    /**
     * Variables
     */
    private Fragment currentFragment = null;
    private Toolbar toolbar3 = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private DrawerLayout drawerLayout = null;
    private NavigationView navigationView = null;
    private CircleImageView avatarImage = null;
    private TextView userNameText = null;
    private TextView balanceText = null;
    private MaterialDialog dialog = null;
    private MaterialDialog.Builder dialogBuilder = null;
    /**
     * Time in milliseconds of the last back press made while the drawer was closed; it starts at
     * 0, so the first press always shows the exit hint.
     */
    private long lastBackPressTime;
    /**
     * Menu item now shown as checked, kept so the next menu switch can uncheck it before checking
     * the new one.
     */
    private MenuItem checkedMenuItem = null;
    private CircleImageView notifyImage;
    /**
     * Profile read from cache by initDialogs; setupBottomSheet reads it, and it stays null when no
     * cached profile exists.
     */
    private AccountInfo user = null;

    private View bottomSheetView = null;
    private BottomSheetBehavior bottomSheetBehavior = null;
    private TextView surveyText = null;


    /**
     * Start new Fragment
     *
     * @param fragment Fragment to show
     */
    private void showFragment(final Fragment fragment) {
        // Used at startup and on a new intent; it always checks the campaign list item and takes
        // the toolbar title from the first menu item, whatever fragment is passed.
        if (fragment == null) {
            return;
        }
        try {
            //set menu item when launch app
            if (navigationView != null) {
                checkedMenuItem = navigationView.getMenu().findItem(R.id.zad__nav_campaign_list);
                checkedMenuItem.setChecked(true);
            }

            // Skips the transaction when this exact instance is already current; the check
            // compares references, not fragment types.
            if (currentFragment != null && currentFragment == fragment) {
                return;
            }
            currentFragment = fragment;
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.zad__mainContainer, fragment);
            // commitAllowingStateLoss lets the replace go through even after the activity state is
            // saved, where a plain commit would throw; the change may then be lost if the state is
            // restored.
            transaction.commitAllowingStateLoss();

            toolbar3.setTitle(navigationView.getMenu().getItem(0).getTitle());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param fragment Fragment to show
     * @param menuItem Selected menu item
     */
    private void showFragmentFromMenu(final Fragment fragment, MenuItem menuItem) {
        try {
            // Hides the inherited search view before every menu switch, even when the switch is
            // then skipped.
            setSearchVisible(false);
            if (fragment != null) {
                if (currentFragment != null && currentFragment == fragment) {
                    return;
                }
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(false);
                }

                checkedMenuItem = menuItem;
                // The new item is checked here because onNavigationItemSelected unchecks the
                // clicked item first.
                checkedMenuItem.setChecked(true);
                currentFragment = fragment;
                toolbar3.setTitle(menuItem.getTitle());

                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(R.id.zad__mainContainer, fragment);
                // Fades between fragments, unlike the startup path in showFragment, which has no
                // transition.
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startActivityDelayed(final Class targetClass) {
        if (targetClass == null) {
            return;
        }

        // Fires once: with a duration and interval of 500 ms, onFinish runs after about 500 ms and
        // onTick does nothing, so the screen opens after the caller has already asked the drawer
        // to close.
        CountDownTimer ob = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                startActivity(new Intent(CampaignListingScreen.this, targetClass));
            }
        };
        ob.start();
    }


    private void initDialogs() {
        try {
            //set account information on navigation bar
            user = UserProfileManager.getInstance().getCachedUserProfile();
            if (user != null) {
                // The avatar loads asynchronously into the header, showing the default avatar
                // drawable meanwhile, and is resized to 200 by 200 pixels.
                Picasso.get()
                        .load(user.getAvatar())
                        .placeholder(ContextCompat.getDrawable(this, R.drawable.zad__ic_default_avatar))
                        .resize(200, 200)
                        .into(avatarImage);

                userNameText.setText(user.getName());

                //set balance
                String moneyStr = String.format(getString(R.string.zad__user_money_with_vnd_format), NumberFormatUtils.formatThousands(user.getBudget()));
                balanceText.setText(moneyStr);

                //set badge notification
                int cnt = user.getCountUnreadNotification();
                setNotificationCount(cnt);

                /**
                 * Track whether the account has money
                 */
                AnalyticsTracker.getInstance(this).setUserId(user.getId());
                // The budget is a string: null, blank, "0" or a negative number logs
                // "acc_no_money", and "250" logs "acc_has_money"; a non-numeric value makes
                // parseLong throw, so the catch logs it and no event is sent, though the header is
                // already filled.
                if (user.getBudget() != null && user.getBudget().trim().length() != 0 && Long.parseLong(user.getBudget()) > 0) {
                    AnalyticsTracker.getInstance(this).logEvent("acc_has_money");
                } else {
                    AnalyticsTracker.getInstance(this).logEvent("acc_no_money");
                }
            }
        } catch (Exception e1) {
            Logger.logError(TAG, e1);
        }
    }

    private void showLogoutDialog2() {
        try {
            // Only the positive button has a callback, so cancel runs no code.
            new MaterialDialog.Builder(this)
                    .title(R.string.zad__dl_info)
                    .content(R.string.zad__dc_confirm_logout)
                    .positiveText(R.string.zad__btn_logout)
                    .negativeText(R.string.zad__btn_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction action) {
                            // Logout goes ahead only with a network connection: it shows the
                            // inherited logout dialog and then sends the force-logout broadcast
                            // through UserProfileManager; offline it only shows a toast.
                            if (NetworkUtils.isNetworkAvailable(CampaignListingScreen.this)) {
                                showLogoutDialog();
                                UserProfileManager.getInstance().sendForceLogOutBroadcast();
                            } else {
                                ToastUtils.showToast(R.string.zad__mess_no_connection);
                            }
                        }
                    })
                    .build().show();
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
    }

    /**
     * Action clicked on navigation bar
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Cleared at once; showFragmentFromMenu checks the item again when its fragment replaces
        // the content about 700 ms later.
        item.setChecked(false);

        Fragment fragment = null;
        // Only the first four cases create a fragment; the others open a screen, a dialog or the
        // logout prompt and leave fragment null, as does an id not listed, so no swap follows.
        switch (item.getItemId()) {
            case R.id.zad__nav_campaign_list: {
                fragment = CampaignListFragment.newInstance();
            }
            break;

            case R.id.zad__nav_transaction_history: {
                fragment = TransactionHistoryFragment.newInstance();
            }
            break;

            case R.id.zad__nav_file_manager: {
                fragment = FileManagerFragment.newInstance();
            }
            break;

            case R.id.zad__nav_audiences_manager: {
                fragment = AudienceManagerFragment.newInstance();
            }
            break;

            case R.id.zad__nav_auction: {
                // openBidScreen adds its own 500 ms delay before it starts the web screen.
                openBidScreen();
            }
            break;

            case R.id.zad__nav_config: {
                startActivityDelayed(SettingAppScreen.class);
            }
            break;

            case R.id.zad__nav_profile: {
                startActivityDelayed(UserProfileScreen.class);
            }
            break;

            case R.id.zad__nav_contact: {
                startActivityDelayed(SupportContactScreen.class);
            }
            break;

            case R.id.zad__nav_logout: {
                showLogoutDialog2();

            }
            break;

            case R.id.zad__nav_new_feature: {
                // The same one-shot 500 ms delay as startActivityDelayed, followed by the new
                // feature dialog.
                CountDownTimer ob = new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        showNewFeatureDialog();
                    }
                };
                ob.start();
            }
            break;
        }
        // Closes the drawer right away for every item; each delayed action runs after this call.
        drawerLayout.closeDrawer(GravityCompat.START);

        // Copied into a final local because the anonymous timer below captures it.
        final Fragment finalFragment = fragment;
        if (finalFragment != null) {
            // onFinish fires once after 700 ms, since the 500 ms interval allows at most one tick
            // and that tick does nothing; this wait is longer than the 500 ms used to open
            // screens.
            CountDownTimer ob = new CountDownTimer(700, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    showFragmentFromMenu(finalFragment, item);
                }
            };
            ob.start();
        }

        // Returns true for every item, including ids the switch does not list.
        return true;
    }

    private void showNewFeatureDialog() {
        try {

            // Builds a new dialog on each call and stores it in the dialog and dialogBuilder
            // fields, replacing any earlier one.
            dialogBuilder = new MaterialDialog.Builder(this)
                    .title(R.string.zad__dl_new_feature)
                    .customView(R.layout.zad__new_feature_dialog_layout, false)
                    .positiveText(R.string.zad__btn_close);
            dialog = dialogBuilder.build();
            View view1 = dialog.getCustomView();
            WebView mWebview = (WebView) view1.findViewById(R.id.zad__wv_new_feature);
            // The content is an HTML page bundled in the app's assets, so it needs no network.
            mWebview.loadUrl("file:///android_asset/newfeature/new_feature.html");
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception ex) {
            Logger.logError(TAG, "showNewFeatureDialog", ex);
        }
    }

    @Override
    public void onFileChooserDismissed(FileChooserDialog chooserDialog) {

    }

    @Override
    public void onFileSelection(FileChooserDialog chooserDialog, final File file) {
        try {
            // Only an existing regular file with a non-zero length is posted; a null, missing,
            // directory or empty choice is just logged.
            if (file != null && file.isFile() && file.length() != 0) {
                // pass the chosen file on to the subscribers
                EventBus.getDefault().post(new TypedValue(8001, file));
            } else {
                Logger.logMessage(TAG, "File null");
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press; otherwise a second press within 2000 ms is needed
        // to leave.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Example: a press at 10000 ms stores 10000 and shows the hint; a press at 11500
            // passes because 12000 > 11500 and exits; a press at 12500 would show the hint again
            // instead.
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                ToastUtils.showToast(R.string.zad__mess_double_back_to_exit);
            }
            // Updated after both branches, so each press that shows the hint starts a new 2000 ms
            // window.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The EventBus register call below is undone only in onDestroy; EventBus throws if the
        // same object is registered twice.
        super.onCreate(savedInstanceState);

        //register event
        EventBus.getDefault().register(this);

        setContentView(R.layout.zad__activity_main);

        /**
         * Get toolbar id
         */
        toolbar3 = (Toolbar) findViewById(R.id.zad__toolbar);
        // Starts with the campaign list title; showFragment later sets it again from the first
        // menu item.
        toolbar3.setTitle(R.string.zad__nav_campaign_list);
        setSupportActionBar(toolbar3);


        notifyImage = (CircleImageView) findViewById(R.id.zad__iv_notify);

        /**
         * Navigation Bar
         */
        drawerLayout = (DrawerLayout) findViewById(R.id.zad__drawer_layout);
        // Ties the drawer to the toolbar's navigation icon; syncState sets the icon to match the
        // drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar3, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();


        navigationView = (NavigationView) findViewById(R.id.zad__nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Checks the first menu item at startup.
        navigationView.getMenu().getItem(0).setChecked(true);
        // Tapping the drawer header opens the profile screen after the 500 ms delay and closes the
        // drawer in the meantime.
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityDelayed(UserProfileScreen.class);

                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
        // The header views must be found before initDialogs fills them.
        avatarImage = (CircleImageView) navigationView.getHeaderView(0).findViewById(R.id.zad__ma_user_avatar);
        userNameText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.zad__ma_user_name);
        balanceText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.zad__ma_balance);


        //xy ly de hien thi thong bao New Feature
        if (ConfigManager.getInstance().shouldShowNewFeature(this)) {
            showNewFeatureDialog();
        }
        /**
         * Show account information
         */
        initDialogs();

        /**
         *  Start default fragment
         */
        showFragment(CampaignListFragment.newInstance());

        // Must run after initDialogs, because it reads the user that initDialogs loads.
        setupBottomSheet();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // A new intent to the running instance reloads the cached profile into the header and
            // shows a new campaign list fragment; the bottom sheet's visibility is not computed
            // again.
            initDialogs();

            showFragment(CampaignListFragment.newInstance());
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }


    @Override
    protected void onDestroy() {


        // clear file cache
        StorageManager.getInstance().clearFileCache();

        //unregister event
        EventBus.getDefault().unregister(this);
        // The file cache is cleared and EventBus unregistered before the base class's onDestroy
        // runs.
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Inherited pause handling that runs after the base onPause.
        handlePause();

    }

    @Subscribe
    public void onReceiveDataFromSteps(TypedValue typedValue) {
        switch (typedValue.code) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // For request code 5002, a first result of PERMISSION_GRANTED leads to event 8002
            // posted to subscribers; a denial, or an empty result from a cancelled request, shows
            // a toast instead.
            case 5002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Returns without posting if READ_EXTERNAL_STORAGE is not actually held, even
                    // though the first result reported a grant.
                    if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        return;
                    }
                    EventBus.getDefault().post(new TypedValue(8002));
                } else {

                    ToastUtils.showToast(R.string.zad__mess_deny_permission_read_external_storage);
                }
                return;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so neither the survey handling nor the
        // fragments see cancelled results.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1013 is the survey screen started from the bottom sheet; the sheet hides
                // only when the result carries a true SURVEY_RESPONSE extra.
                case 1013: {
                    boolean rs = data.getBooleanExtra("SURVEY_RESPONSE", false);
                    if (rs) {
                        bottomSheetView.setVisibility(View.GONE);
                    }
                }
                break;

                default:
                    // Any other request code goes only to the first CampaignListFragment the
                    // fragment manager holds, and then the loop stops.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof CampaignListFragment) {
                            fragment.onActivityResult(requestCode, resultCode, data);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void setSearchVisible(boolean isVisible) {
        super.setSearchVisible(isVisible);
    }

    @Override
    public SearchView getSearchView() {
        return super.getSearchView();
    }

    private void setupBottomSheet() {
        bottomSheetView = findViewById(R.id.zad__bottom_sheet_view);
        surveyText = (TextView) bottomSheetView.findViewById(R.id.zad__ha_tv_survey);
        surveyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //mở webview survey form
                Intent previewLinkScreen = new Intent(CampaignListingScreen.this, ZaloAdsLinkPreviewScreen.class);
                // The survey form opens in the link preview screen under request code 1013, which
                // lets onActivityResult hide the sheet afterwards.
                previewLinkScreen.putExtra("PREVIEW_LINK_DATA", "https://portal.example/WebClient/RecommendedFeedback");
                previewLinkScreen.putExtra("SOURCE_NAME", "CAMPAIGN_LISTING_SCREEN");
                previewLinkScreen.putExtra("PAGE_TITLE", getString(R.string.zad__pt_survey));
                startActivityForResult(previewLinkScreen, 1013);
            }
        });

        // Visible only when the cached profile asks for the poll form; with no profile it stays
        // hidden.
        if (user != null && user.getShowPollForm()) {
            bottomSheetView.setVisibility(View.VISIBLE);
        } else {
            bottomSheetView.setVisibility(View.GONE);
        }

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        // Starts collapsed whether the sheet is visible or not.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void openBidScreen() {
        // Opens the bid page in WapActivity after a one-shot 500 ms delay; the page address is
        // passed in the SOURCE_NAME extra, with the bid screen title.
        CountDownTimer ob = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                Intent bidScreen = new Intent(CampaignListingScreen.this, WapActivity.class);
                bidScreen.putExtra("PAGE_TITLE", getString(R.string.zad__pt_bid_screen));
                bidScreen.putExtra("SOURCE_NAME", "https://portal.example/WebClient/BidsPackage#inapp");
                startActivity(bidScreen);
            }
        };
        ob.start();
    }


}
