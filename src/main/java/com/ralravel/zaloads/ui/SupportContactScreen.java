package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.entity.TextLimitEntity;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.util.Logger;

/**
 * Shows the support hotline and email from the config's "support_contact" section. Tapping the
 * hotline opens the dialer, tapping the email opens a mail app.
 */
public class SupportContactScreen extends BaseActivity {
    private static final String TAG = SupportContactScreen.class.getSimpleName();

    private View contentLayout = null;
    private TextView phoneView = null;
    private TextView emailView = null;
    private ScreenStateView stateView = null;

    private void showState(ScreenState state) {
        switch (state) {
            case GET_FINISH:
                contentLayout.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.GET_FINISH);
                break;

            case NO_DATA:
                contentLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage(R.string.zad__mess_no_data);
                stateView.setViewState(ScreenState.NO_DATA);
                break;

            default:
                contentLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                break;
        }
    }

    private void initDialogs() {
        contentLayout = findViewById(R.id.zad__sc_content_layout);
        phoneView = (TextView) findViewById(R.id.zad__sc_tv_phone);
        emailView = (TextView) findViewById(R.id.zad__sc_tv_email);
        stateView = (ScreenStateView) findViewById(R.id.zad__sc_state_view);
    }

    private void bindListener() {
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneView.getText())));
            }
        });

        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailView.getText())));
            }
        });
    }

    private void openIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            // No app on the device handles the intent.
            Logger.logException(TAG, e);
        }
    }

    private void showContact(TextLimitEntity contact) {
        phoneView.setText(contact.phone);
        emailView.setText(contact.email);

        // A blank field hides its row.
        phoneView.setVisibility(contact.phone != null && contact.phone.trim().length() != 0 ? View.VISIBLE : View.GONE);
        emailView.setVisibility(contact.email != null && contact.email.trim().length() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the contact in the background. A null result or an exception shows NO_DATA.
     */
    private void loadContact() {
        try {
            AsyncTask<Void, Void, TextLimitEntity> task = new AsyncTask<Void, Void, TextLimitEntity>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showState(ScreenState.LOADING);
                }

                @Override
                protected TextLimitEntity doInBackground(Void... voids) {
                    TextLimitEntity contact = null;
                    try {
                        contact = ConfigManager.getInstance().getSupportContact();
                    } catch (Exception e) {
                        Logger.logException(TAG, "doInBackground", e);
                    }
                    return contact;
                }

                @Override
                protected void onPostExecute(TextLimitEntity contact) {
                    super.onPostExecute(contact);
                    try {
                        if (contact != null) {
                            showContact(contact);
                            showState(ScreenState.GET_FINISH);
                        } else {
                            showState(ScreenState.NO_DATA);
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                        showState(ScreenState.NO_DATA);
                    }
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } catch (Exception e) {
            Logger.logException(TAG, e);
            showState(ScreenState.NO_DATA);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.zad__pt_support_contact);
        addChildLayout(R.layout.zad__activity_support_contact);

        initDialogs();
        bindListener();
        loadContact();
    }
}
