/*
 * A fragment that edits one ad's texts, images and call-to-action button, checks them against
 * per-field limits, uploads cropped images and shows a live HTML preview. It takes all its data
 * from a CreateAdsScreen host: onAttach reads the config and campaign selector and registers
 * itself as the host's progress listener, updateView applies limits and row visibility, and
 * onToggle fills the inputs from the host's campaign. Text watchers recolor length hints and call
 * renderPreview, which builds an AdRequest on a worker thread and renders it into the web view on
 * the UI thread. Picking an image goes through a picker, then the crop screen, then
 * onActivityResult, which stores the local crop path. submit validates the visible rows, writes
 * the values into the shared campaign object, then uploads the cover, then the logo, and finally
 * calls the navigator's onRetry.
 */
package com.ralravel.zaloads.adview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.SearchAdapter;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.cache2.AdTemplateRenderer;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.callback.FragmentNavigator;
import com.ralravel.zaloads.callback.ProgressListener;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdRequest;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.InputTextBuildEntity;
import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.entity.LimitKindItem;
import com.ralravel.zaloads.entity.PhoneConfig;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.CreateAdsScreen;
import com.ralravel.zaloads.ui.CropImageScreen;
import com.ralravel.zaloads.ui.MoreInfoScreen;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.CustomSearchView;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Edit state lives in fields shared by UI callbacks and AsyncTask workers. Of these, only
 * croppedCoverPath is written under a lock on the fragment instance, because both a background
 * preview build and a crop result can set it.
 */
public class AdViewFragment extends LoadingFragment implements ProgressListener {
    private static final String TAG = "a";
    /**
     * Campaign object taken from the host's campaignDetail in updateView and onToggle. submit and
     * the upload tasks write edited values and uploaded URLs straight into its ad.settings, so the
     * host sees the changes through the same reference.
     */
    private CampaignDetail adData = null;
    private ZadPickDataView buttonTypePicker = null;
    /**
     * Host activity cast in onAttach. Its onRetry is the last step of the save chain, called after
     * any pending cover or logo upload has succeeded.
     */
    private FragmentNavigator callback = null;
    private RecyclerView recyclerView = null;
    /**
     * CTA picker dialog, built once in initCtaDialog. It owns searchView and recyclerView, which
     * are looked up inside its custom view.
     */
    private MaterialDialog dialog = null;
    /**
     * Per-field limits, visibility flags and CTA lists. Set from the host in onAttach and read
     * again in updateView; most watchers and submit dereference it directly.
     */
    private AdCampaign adConfig = null;
    private CustomSearchView searchView = null;
    private SearchAdapter buttonTypeAdapter = null;
    /**
     * Id of the chosen CTA item. -1 means nothing has been chosen, and submit refuses to save
     * while it stays -1.
     */
    private int buttonTypeId = -1;
    private AdWebView adWebView = null;
    private View phoneSupportLayout = null;
    private View buttonTypeLayout = null;
    private CampaignSelectorEntity campaignSelector = null;
    private AccountInfo accountEntity = null;
    private TextView editImageText = null;
    private TextView editLogoText = null;
    private TextView adNameDescText = null;
    private ZadEditText adNameInput = null;
    private ZadEditText linkInput = null;
    private ZadEditText noteInput = null;
    private ZadEditText phoneInput = null;
    private ZadEditText descInput = null;
    private ZadEditText displayInput = null;
    private ZadEditText moreInfoInput = null;
    private TextView linkDescText = null;
    private TextView phoneDescText = null;
    private TextView noteDescText = null;
    private TextView descInfoText = null;
    private TextView displayDescText = null;
    private TextView coverDescText = null;
    private TextView moreInfoDescText = null;
    private TextView iconDescText = null;
    /**
     * Source URI from the picker, or the stored remote URL after populateForm. It only enables the
     * edit-again button and feeds the crop screen. croppedCoverPath is the local file returned by
     * the crop screen, and a non-empty value is what makes submit upload a cover.
     */
    private String pickedCoverUri = "";
    private String croppedCoverPath = "";
    private String pickedLogoUri = "";
    private String croppedLogoPath = "";
    private View linkLayout = null;
    private View noteLayout = null;
    private View descLayout = null;
    private View moreInfoLayout = null;
    private View displayLayout = null;
    private View iconLayout = null;
    /**
     * Copied from the host's isPublished in updateView. When false, the preview falls back to
     * bundled placeholder assets, and a new ad needs both a cropped cover and a cropped logo
     * before submit continues.
     */
    private boolean hasOa = true;
    /**
     * From the host's isEditMode. In edit mode the first CTA load restores the ad's saved action
     * instead of defaulting to the first item of the list.
     */
    private boolean isEditing = false;
    /**
     * Becomes true once the saved action has been restored in edit mode, so later onProgress calls
     * default to the first item of the new list. populateForm resets it before reloading the CTA
     * list.
     */
    private boolean ctaInitialized = false;

    public static Fragment newInstance() {
        return new AdViewFragment();
    }

    /**
     * Opens an image picker whose result comes back with request code 1004 for a cover or 1007 for
     * a logo. The request is started on the activity, so the result reaches onActivityResult here
     * only if the activity passes it on.
     */
    private void openImagePicker(boolean showCoverCrop) {
        Intent intent;

        // Below Android N the GET_CONTENT chooser is used, with no runtime permission check.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            if (showCoverCrop) {
                getActivity().startActivityForResult(intent, 1004);
            } else {
                getActivity().startActivityForResult(intent, 1007);
            }
        } else {
            // From N on, storage read permission is checked first. When it is missing, the method
            // asks for it and returns without opening the picker; onRequestPermissionsResult does
            // not reopen it, so the user has to tap the button again.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5002);
                return;
            }

            // OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to documents that can be
            // opened as a stream.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            if (showCoverCrop) {
                getActivity().startActivityForResult(intent, 1004);
            } else {
                getActivity().startActivityForResult(intent, 1007);
            }
        }
    }

    /**
     * Fills the inputs from adData. With initDefault and at least one limitKind option, the CTA
     * list is reloaded for the first option's value. An exception, for example a null settings, is
     * logged and leaves the remaining fields unfilled.
     */
    private void populateForm(boolean initDefault) {
        try {
            // With no campaign there is nothing to show. The early return also skips the CTA
            // reload at the end.
            if (adData == null || adData.ad == null) {
                Logger.warn(TAG, "Data is not ready for render");
                return;
            }

            // Each setText below fires that input's TextWatcher. Every one of them except the ad
            // name recolors its hint and calls renderPreview, so filling the form starts several
            // preview builds.
            adNameInput.setText(adData.ad.adName);
            // Description, short description and caption are stored as HTML and converted to
            // styled text before editing. From N on, the flags put a single line break after
            // lists, list items, paragraphs, divs, headings and block quotes, instead of the
            // legacy spacing.
            String desc = adData.ad.settings.adInfo.description;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descInput.setText(Html.fromHtml(desc, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING));
            } else {
                descInput.setText(Html.fromHtml(desc));
            }

            String moreinfo = adData.ad.settings.adInfo.shortDescription;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                moreInfoInput.setText(Html.fromHtml(moreinfo, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING));
            } else {
                moreInfoInput.setText(Html.fromHtml(moreinfo));
            }

            String note = adData.ad.settings.adInfo.caption;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                noteInput.setText(Html.fromHtml(note, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING));
            } else {
                noteInput.setText(Html.fromHtml(note));
            }

            linkInput.setText(adData.ad.settings.adInfo.targetUrl);
            displayInput.setText(adData.ad.settings.adInfo.targetDisplayText);
            // The saved action id becomes the current CTA choice until onProgress or the picker
            // dialog replaces it.
            buttonTypeId = adData.ad.settings.adInfo.action;

            // The stored remote URLs go into the picked-URI fields so the edit buttons become
            // active and the crop screen can reopen the current image. They are not treated as new
            // uploads, because submit uploads only the cropped paths.
            pickedCoverUri = adData.ad.settings.image.landscapeCoverUrl;
            pickedLogoUri = adData.ad.settings.image.logoUrl;
            updateImageButtons();

            if (adConfig != null && adConfig.limitKind != null && adConfig.limitKind.items != null && adConfig.limitKind.items.size() != 0 && initDefault) {
                ctaInitialized = false;
                onProgress(adConfig.limitKind.items.get(0).metricId);
            }
        } catch (Exception e) {
            Logger.error(TAG, "initData", e);
        }
    }

    /**
     * Looks up every view used later from contentView. It must run before initCtaDialog,
     * setListeners and any populate or update call, since those dereference these fields without
     * null checks in many places.
     */
    private void bindViews() {
        phoneSupportLayout = contentView.findViewById(R.id.zad__avf_v_phone_support);
        adNameInput = contentView.findViewById(R.id.zad__avf_et_ad_name);
        linkInput = contentView.findViewById(R.id.zad__avf_et_link);
        phoneInput = contentView.findViewById(R.id.zad__avf_et_phone_support);
        noteInput = contentView.findViewById(R.id.zad__avf_et_note);
        descInput = contentView.findViewById(R.id.zad__avf_et_desc);
        displayInput = contentView.findViewById(R.id.zad__avf_et_display);
        moreInfoInput = contentView.findViewById(R.id.zad__avf_et_more_info);
        buttonTypePicker = contentView.findViewById(R.id.zad__avf_pdv_button_type);
        adWebView = contentView.findViewById(R.id.zad__avf_web_view);
        buttonTypeLayout = contentView.findViewById(R.id.zad__avf_v_button_type);
        editImageText = contentView.findViewById(R.id.zad__avf_v_edit_image);
        editLogoText = contentView.findViewById(R.id.zad__avf_v_edit_logo);
        adNameDescText = contentView.findViewById(R.id.zad__etf_tv_ad_name_desc);
        linkDescText = contentView.findViewById(R.id.zad__etf_tv_link_desc);
        phoneDescText = contentView.findViewById(R.id.zad__etf_tv_phone_desc);
        noteDescText = contentView.findViewById(R.id.zad__etf_tv_note_desc);
        descInfoText = contentView.findViewById(R.id.zad__etf_tv_desc_info);
        displayDescText = contentView.findViewById(R.id.zad__etf_tv_display_desc);
        coverDescText = contentView.findViewById(R.id.zad__etf_tv_cover_desc);
        moreInfoDescText = contentView.findViewById(R.id.zad__etf_tv_more_info);
        iconDescText = contentView.findViewById(R.id.zad__etf_tv_icon_desc);
        linkLayout = contentView.findViewById(R.id.zad__avf_v_link);
        noteLayout = contentView.findViewById(R.id.zad__avf_v_note);
        descLayout = contentView.findViewById(R.id.zad__avf_v_desc);
        moreInfoLayout = contentView.findViewById(R.id.zad__avf_v_more_info);
        displayLayout = contentView.findViewById(R.id.zad__avf_v_display);
        iconLayout = contentView.findViewById(R.id.zad__avf_v_select_icon);
    }

    /**
     * Wires the click handlers and text watchers. It needs bindViews and initCtaDialog to have run
     * first, because it registers on buttonTypeAdapter and searchView, which only initCtaDialog
     * creates.
     */
    private void setListeners() {
        contentView.findViewById(R.id.zad__avf_v_more_info_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more-info screen needs the host's ad id, its categories JSON and the
                // uploaded file id. Without an ad id it stops with a toast. A host other than
                // CreateAdsScreen shows a toast and then throws.
                if (getActivity() instanceof CreateAdsScreen) {
                    String adId = ((CreateAdsScreen) getActivity()).adId;
                    String categories = ((CreateAdsScreen) getActivity()).categoriesJson;
                    String videoId = adData.ad.settings.adInfo.fileId;

                    if (adId == null || adId.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_unknown_error);
                        return;
                    }

                    Intent intent = new Intent(getActivity(), MoreInfoScreen.class);
                    intent.putExtra("AD_ID", adId);
                    intent.putExtra("HAS_OA", hasOa);
                    intent.putExtra("CATEGORY_LIST", categories);
                    intent.putExtra("USER_FILE_UPLOADED", videoId);
                    getActivity().startActivityForResult(intent, 1006);
                } else {
                    ToastUtils.show(R.string.zad__mess_unknown_error);
                    throw new IllegalAccessError("Activity must be CreateAdScreen");
                }
            }
        });

        // Both upload buttons share openImagePicker; the flag only selects the request code, and
        // with it whether the crop screen is later told to crop a cover or a logo.
        contentView.findViewById(R.id.zad__avf_v_upload_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker(true);
            }
        });

        contentView.findViewById(R.id.zad__avf_v_upload_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker(false);
            }
        });

        // Only recolors the length hint for the name: highlight when the trimmed length is outside
        // title.min to title.max, normal otherwise. With min 5 and max 30, "Shop" (4 characters)
        // is highlighted. Unlike the other watchers it does not rerender the preview, and it
        // swallows any exception.
        adNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Text can be set before updateView has loaded the config; without it there
                    // are no limits to check.
                    if (adConfig == null) {
                        return;
                    }

                    String text = s.toString().trim();
                    InputTextBuildEntity config = adConfig.title;

                    if (config != null && adNameDescText != null) {
                        long length = text.trim().length();

                        if (length > config.max) {
                            adNameDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                        } else if (length < config.min) {
                            adNameDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                        } else {
                            adNameDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                        }
                    }
                } catch (Exception ignored) { }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Reopens the crop screen for the cover, preferring the image just picked over the stored
        // cover URL. The result returns as 1005, exactly like a fresh pick, so it replaces
        // croppedCoverPath.
        editImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adData == null || adData.ad == null || adData.ad.settings == null || adData.ad.settings.image == null) {
                    return;
                }

                String cover = adData.ad.settings.image.landscapeCoverUrl;

                if (pickedCoverUri != null && pickedCoverUri.trim().length() != 0) {
                    cover = pickedCoverUri;
                }

                Intent intent = new Intent(getActivity(), CropImageScreen.class);
                intent.putExtra("IMAGE_URI", cover);
                intent.putExtra("CROP_COVER", true);
                getActivity().startActivityForResult(intent, 1005);
            }
        });

        // Same as the cover, but for the logo with CROP_COVER false. The result returns as 1008
        // and replaces croppedLogoPath.
        editLogoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adData == null || adData.ad == null || adData.ad.settings == null || adData.ad.settings.image == null) {
                    return;
                }

                String logo = adData.ad.settings.image.logoUrl;

                if (pickedLogoUri != null && pickedLogoUri.trim().length() != 0) {
                    logo = pickedLogoUri;
                }

                Intent intent = new Intent(getActivity(), CropImageScreen.class);
                intent.putExtra("IMAGE_URI", logo);
                intent.putExtra("CROP_COVER", false);
                getActivity().startActivityForResult(intent, 1008);
            }
        });

        buttonTypePicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                showCtaDialog();
            }
        });

        // Called when the user taps a CTA in the dialog. It stores the item's id and shows its
        // name, shows or hides the support-phone row from phone.depend.ctaMap keyed by that id,
        // rerenders the preview and closes the dialog.
        buttonTypeAdapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int p, Object param) {
                LimitKindItem item = (LimitKindItem) param;
                buttonTypeId = item.id;
                buttonTypePicker.setText(item.name);

                if (adConfig != null && adConfig.phone != null && adConfig.phone.depend != null && adConfig.phone.depend.ctaMap != null) {
                    if (adConfig.phone.depend.ctaMap.get(buttonTypeId)) {
                        phoneSupportLayout.setVisibility(View.VISIBLE);
                    } else {
                        phoneSupportLayout.setVisibility(View.GONE);
                    }
                }

                renderPreview();
                dismissCtaDialog();
            }
        });

        // Each keystroke in the dialog's search box filters the adapter using the whole current
        // text.
        searchView.setOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                buttonTypeAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Recolors the phone hint when the trimmed length leaves phone.min to phone.max. There is
        // no rerender, since nothing in loadPreviewAsync reads the phone input.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                PhoneConfig config = adConfig.phone;

                if (config != null && descInfoText != null) {
                    long length = text.trim().length();

                    if (length > config.max || length < config.min) {
                        phoneDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        phoneDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Highlights the hint when the trimmed length is outside desc.min to desc.max, then
        // rerenders. With min 0 and max 90, a 95-character text turns the hint to the highlight
        // color. The preview uses this text as its title when the description row is visible.
        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                InputTextBuildEntity config = adConfig.desc;

                if (config != null && descInfoText != null) {
                    long length = text.trim().length();

                    if (length > config.max || length < config.min) {
                        descInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        descInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }

                renderPreview();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same length check against adConfig.info. When its row is visible, this text becomes the
        // preview's info slot and overrides the link text there.
        moreInfoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                InputTextBuildEntity config = adConfig.info;

                if (config != null && moreInfoDescText != null) {
                    long length = text.trim().length();

                    if (length > config.max || length < config.min) {
                        moreInfoDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        moreInfoDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }

                renderPreview();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same length check against adConfig.note. When its row is visible, this text becomes the
        // preview's subtitle.
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                InputTextBuildEntity config = adConfig.note;

                if (config != null && noteDescText != null) {
                    long length = text.trim().length();

                    if (length > config.max || length < config.min) {
                        noteDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        noteDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }

                renderPreview();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same length check against adConfig.link. When its row is visible, this text becomes the
        // preview's info slot, unless the more-info row is also shown.
        linkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                InputTextBuildEntity config = adConfig.link;

                if (config != null && linkDescText != null) {
                    long length = text.trim().length();

                    if (length > config.max || length < config.min) {
                        linkDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        linkDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }

                renderPreview();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same length check against adConfig.display. When its row is visible, this text becomes
        // the preview's title and overrides the description.
        displayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                InputTextBuildEntity config = adConfig.display;

                if (config != null && displayDescText != null) {
                    long length = text.trim().length();

                    if (length > config.max || length < config.min) {
                        displayDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        displayDescText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }

                renderPreview();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Enables each edit-again button only when a non-empty picked URI exists for it, so the crop
     * screen is reopened only with a source image.
     */
    private void updateImageButtons() {
        if (pickedCoverUri != null && pickedCoverUri.trim().length() != 0 && editImageText != null) {
            editImageText.setEnabled(true);
        } else {
            editImageText.setEnabled(false);
        }

        if (pickedLogoUri == null || pickedLogoUri.trim().length() == 0 || editLogoText == null) {
            editLogoText.setEnabled(false);
        } else {
            editLogoText.setEnabled(true);
        }
    }

    /**
     * Builds the CTA picker dialog once from the custom listing layout, creates the adapter, then
     * calls onProgress with the current buttonTypeId as the requested type to fill it. If adConfig
     * or the selector is not ready, onProgress just logs and returns, and the list stays empty
     * until a later call.
     */
    private void initCtaDialog() {
        try {
            dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();

            View view = dialog.getCustomView();
            searchView = view.findViewById(R.id.zad__csv_search_view);
            searchView.setHint(R.string.zad__hint_input_button);
            // The search box is hidden, so the filtering watcher registered in setListeners has no
            // visible input.
            searchView.setVisibility(View.GONE);

            recyclerView = view.findViewById(R.id.zad__csv_rv_round_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            buttonTypeAdapter = new SearchAdapter(getActivity());
            recyclerView.setAdapter(buttonTypeAdapter);
            onProgress(buttonTypeId);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void showCtaDialog() {
        // Guards keep show and dismiss from acting on a dialog that is already in that state, or
        // before initCtaDialog has built it.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissCtaDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * First step of the save chain. It uploads the cropped cover on a worker thread, stores the
     * returned URL as the ad's landscape cover, then either uploads the logo or, with no cropped
     * logo, calls onRetry. A missing crop or no network only shows a toast and ends the chain.
     */
    private void uploadCover() {
        if (croppedCoverPath == null || croppedCoverPath.trim().length() == 0) {
            ToastUtils.show(R.string.zad__mess_select_cover);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
            return;
        }

        AsyncTask<Void, Void, String> uploadCoverTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog(getString(R.string.zad__mess_uploading_cover));
                Logger.debug(TAG, "[Uploading cover] " + croppedCoverPath);
            }

            @Override
            protected String doInBackground(Void... params) {
                String link = null;

                try {
                    // Any upload exception is logged and leaves link null, which onPostExecute
                    // reports as an upload error.
                    link = AdDataManager.getInstance().uploadImage(croppedCoverPath);
                } catch (Exception e) {
                    Logger.error(TAG, "doInBackground", e);
                }

                return link;
            }

            @Override
            protected void onPostExecute(String link) {
                super.onPostExecute(link);

                try {
                    // The loading dialog is hidden before any branch. A failed upload then shows a
                    // toast and stops the chain without calling onRetry, leaving the form editable
                    // for another submit.
                    hideLoadingDialog();

                    if (link == null || link.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_upload_image_error);
                        return;
                    }

                    if (link != null && link.trim().length() != 0) {
                        adData.ad.settings.image.landscapeCoverUrl = link;
                    }

                    // The cover must finish before the logo starts, so both URLs are in adData
                    // before the host is told to continue.
                    if (croppedLogoPath == null || croppedLogoPath.trim().length() == 0) {
                        if (callback != null) {
                            callback.onRetry();
                        }
                    } else {
                        uploadLogo();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        };

        // From Honeycomb on, plain execute runs tasks one after another on a single worker. The
        // thread pool lets this upload run beside preview builds instead of queuing behind them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uploadCoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            uploadCoverTask.execute();
        }
    }

    /**
     * Second step of the save chain. It uploads the cropped logo, stores it as the ad's logoUrl,
     * then calls onRetry. submit also enters here directly when only a logo was cropped.
     */
    private void uploadLogo() {
        if (croppedLogoPath == null || croppedLogoPath.trim().length() == 0) {
            ToastUtils.show(R.string.zad__mess_select_logo);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
            return;
        }

        AsyncTask<Void, Void, String> uploadLogoTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog(getString(R.string.zad__mess_uploading_logo));
                Logger.debug(TAG, "[Uploading logo] " + croppedLogoPath);
            }

            @Override
            protected String doInBackground(Void... voids) {
                String link = null;

                try {
                    link = AdDataManager.getInstance().uploadImage(croppedLogoPath);
                } catch (Exception e) {
                    Logger.error(TAG, "doInBackground", e);
                }

                return link;
            }

            @Override
            protected void onPostExecute(String link) {
                super.onPostExecute(link);

                try {
                    hideLoadingDialog();

                    if (link == null || link.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_upload_image_error);
                        return;
                    }

                    if (link != null && link.trim().length() != 0) {
                        adData.ad.settings.image.logoUrl = link;
                    }

                    // onRetry is reached only after a successful logo upload, or after the cover
                    // upload when no logo was cropped.
                    if (callback != null) {
                        callback.onRetry();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uploadLogoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            uploadLogoTask.execute();
        }
    }

    /**
     * Checks that the host is CreateAdsScreen with an adType and that ad data is present, then
     * starts an asynchronous preview build. A failed check only logs a warning, so watchers that
     * fire before the data arrives render nothing.
     */
    private void renderPreview() {
        try {
            if (!(getActivity() instanceof CreateAdsScreen)) {
                throw new IllegalArgumentException("Parent must be Create Ads Screen");
            }

            if (((CreateAdsScreen) getActivity()).adType == null) {
                throw new IllegalArgumentException("AdType is null");
            }

            if (adData == null || adData.ad == null) {
                throw new IllegalArgumentException("Ad data is null");
            }

            loadPreviewAsync();
        } catch (Exception e) {
            Logger.warn(TAG, "doRenderAdPreview " + e.toString());
        }
    }

    /**
     * Builds the preview in two phases. doInBackground collects the image sources and may crop a
     * default cover on a worker thread; onPostExecute reads the live input texts on the UI thread,
     * picks the CTA label, renders the template to HTML and loads it into adWebView. Several
     * builds can run at once, and the last one to finish is the one shown.
     */
    private void loadPreviewAsync() {
        AsyncTask<Void, Void, AdRequest> asyncTask = new AsyncTask<Void, Void, AdRequest>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected AdRequest doInBackground(Void... params) {
                AdRequest request = null;

                try {
                    request = new AdRequest();
                    request.avatar = croppedLogoPath != null && croppedLogoPath.trim().length() != 0
                            ? "file:///" + croppedLogoPath
                            : adData.ad.settings.image.logoUrl;

                    AdTemplate adTemplate = AdRepository.getInstance().getAdViewTemplate(adData.ad.type);

                    // cropCenterCover gets the host's coverUrl, the template and the edit flag.
                    // Its result is used only when no crop path has been set yet.
                    String croppedPath = AdDataManager.getInstance().cropCenterCover(((CreateAdsScreen) getActivity()).coverUrl, adTemplate, isEditing);

                    // Locks on the fragment, as onActivityResult does when it stores a crop
                    // result, so this default cannot overwrite a user crop stored between the
                    // check and the write. Once set this way, the default counts as a cropped
                    // cover, and submit will upload it.
                    synchronized (AdViewFragment.this) {
                        if (croppedPath != null && croppedCoverPath != null && croppedCoverPath.trim().length() == 0) {
                            croppedCoverPath = croppedPath;
                        }
                    }

                    // A non-empty crop path is used as the cover source; otherwise the stored
                    // landscape cover URL is used.
                    if (croppedCoverPath != null && croppedCoverPath.trim().length() != 0) {
                        Logger.warn(TAG, croppedCoverPath);
                        String coverExtension = croppedCoverPath.substring(croppedCoverPath.lastIndexOf("."), croppedCoverPath.length());

                        if (coverExtension.equalsIgnoreCase("jpg") || coverExtension.equalsIgnoreCase("png")) {
                            request.landCoverUrl = croppedCoverPath;
                        } else {
                            request.landCoverUrl = "file:///" + croppedCoverPath;
                        }
                    } else {
                        request.landCoverUrl = adData.ad.settings.image.landscapeCoverUrl;
                    }

                    // request.desc takes the stored display text, not the live input. The live
                    // display text reaches the preview as title in onPostExecute.
                    if (adNameInput != null) {
                        request.desc = adData.ad.settings.adInfo.targetDisplayText;
                    }

                    // For unpublished accounts, any empty image or text slot falls back to a
                    // bundled asset image or a string resource, so the template never renders
                    // blank. onPostExecute may still replace title and info with input text.
                    if (!hasOa) {
                        if (request.landCoverUrl == null || request.landCoverUrl.trim().length() == 0) {
                            request.landCoverUrl = "file:///android_asset/resources/zad__default_template_cover.png";
                        }

                        if (request.avatar == null || request.avatar.trim().length() == 0) {
                            request.avatar = "file:///android_asset/resources/zad__default_template_avatar.png";
                        }

                        if (request.title == null || request.title.trim().length() == 0) {
                            request.title = getString(R.string.zad__tv_title);
                        }

                        if (request.info == null || request.info.trim().length() == 0) {
                            request.info = getString(R.string.zad__tv_display_link);
                        }
                    }
                } catch (Exception e) {
                    // An exception is logged, and whatever request was built so far still goes to
                    // onPostExecute.
                    Logger.error(TAG, "doInBackground", e);
                }

                return request;
            }

            @Override
            protected void onPostExecute(AdRequest request) {
                super.onPostExecute(request);

                try {
                    // The template is looked up again on the UI thread, for its path and size.
                    // IntPair carries its width and height to adWebView.
                    AdTemplate adTemplate = AdRepository.getInstance().getAdViewTemplate(adData.ad.type);

                    IntPair intPair = new IntPair();
                    intPair.first = adTemplate.width;
                    intPair.second = adTemplate.height;

                    // For OFFER ads the countdown is the number of seconds until adData.ad.endDate,
                    // clamped at zero. An end of 1000 with a clock of 900 s gives "100", and a time
                    // already past gives "0". The link slot takes the description text.
                    switch (((CreateAdsScreen) getActivity()).adType) {
                        case OFFER:
                            long countDown = adData.ad.endDate - System.currentTimeMillis() / 1000;
                            request.timer = String.valueOf(countDown > 0 ? countDown : 0);
                            request.info = descInput.getText().toString().trim();
                            break;
                        default:
                            break;
                    }

                    // The visible rows decide which input feeds each slot, and later checks win:
                    // info takes the link text, then the more-info text if that row is shown;
                    // title takes the description, then the display text. With both the link and
                    // more-info rows visible, info ends up as the more-info text.
                    if (linkLayout != null && linkInput != null && linkLayout.getVisibility() == View.VISIBLE) {
                        request.info = linkInput.getText().toString().trim();
                    }

                    if (noteLayout != null && noteInput != null && noteLayout.getVisibility() == View.VISIBLE) {
                        request.subtitle = noteInput.getText().toString().trim();
                    }

                    if (moreInfoLayout != null && moreInfoInput != null && moreInfoLayout.getVisibility() == View.VISIBLE) {
                        request.info = moreInfoInput.getText().toString().trim();
                    }

                    if (descLayout != null && descInput != null && descLayout.getVisibility() == View.VISIBLE) {
                        request.title = descInput.getText().toString().trim();
                    }

                    if (displayLayout != null && displayInput != null && displayLayout.getVisibility() == View.VISIBLE) {
                        request.title = displayInput.getText().toString().trim();
                    }

                    request.templatePath = adTemplate.template;

                    // With the picker row visible, the preview shows the picker's current label.
                    // Otherwise the saved action id is looked up in cta.items; if ids repeat, the
                    // last match wins, and with no match the cta slot stays unset.
                    if (buttonTypePicker != null && buttonTypeLayout != null && buttonTypeLayout.getVisibility() == View.VISIBLE) {
                        request.cta = buttonTypePicker.getText();
                    } else {
                        int buttonType = adData.ad.settings.adInfo.action;

                        if (adConfig != null && adConfig.cta != null && adConfig.cta.items != null && adConfig.cta.items.size() != 0) {
                            for (LimitKindItem item : adConfig.cta.items) {
                                if (item.id == buttonType) {
                                    request.cta = item.name;
                                }
                            }
                        } else {
                            Logger.warn(TAG, "AdCta null");
                        }
                    }

                    String html = AdTemplateRenderer.getInstance().buildTemplate(request);

                    // Output without the zaloads-end marker is treated as incomplete and is not
                    // loaded, so the previous preview stays on screen.
                    if (html == null || html.trim().length() == 0 || !html.contains("zaloads-end")) {
                        return;
                    }

                    adWebView.setAdSize(intPair);
                    adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onProgress(int requestedType) {
        try {
            int index = -1;
            boolean reselected = false;

            if (buttonTypeAdapter == null || adConfig == null || adConfig.cta == null) {
                Logger.warn(TAG, "Button type data is not ready");
                return;
            }

            if (adConfig.cta.enabled) {
                buttonTypeLayout.setVisibility(View.VISIBLE);
                phoneSupportLayout.setVisibility(View.VISIBLE);
            } else {
                buttonTypeLayout.setVisibility(View.GONE);
                phoneSupportLayout.setVisibility(View.GONE);
                return;
            }

            // Tags map to cases: zads_product is 0, zads_website 1, zads_zoa 2 and zads_offer 3.
            // Any other tag leaves index at -1, so the rows stay visible but nothing is reloaded.
            // A null tag makes the switch throw, and the catch logs it.
            switch (campaignSelector.tag) {
                case "zads_zoa":
                    index = 2;
                    break;
                case "zads_offer":
                    index = 3;
                    break;
                case "zads_product":
                    index = 0;
                    break;
                case "zads_website":
                    index = 1;
                    break;
            }

            switch (index) {
                // Cases 0, 1 and 3 do the same work. Each limitKinds entry is looked up by
                // requestedType, and every entry with a non-empty list resets the adapter, chooses
                // an item and rerenders, so the last such entry decides the final list. If entries
                // 0 and 2 both have lists for the requested type, the adapter ends with entry 2's
                // list and the preview renders twice.
                case 0:
                    ArrayList<LimitKindItem> kindItems;

                    if (adConfig.cta.kindItems != null && adConfig.cta.kindItems.limitKinds != null && buttonTypePicker != null) {
                        for (int i = 0; i < adConfig.cta.kindItems.limitKinds.size(); i++) {
                            kindItems = adConfig.cta.kindItems.limitKinds.get(i).get(requestedType);

                            if (kindItems == null || kindItems.size() == 0) {
                                continue;
                            }

                            buttonTypeAdapter.setItems(kindItems);

                            // On the first load in edit mode, the ad's saved action is restored
                            // instead of defaulting to the first item. reselected records the
                            // restore, and the flag is set only after the switch ends.
                            if (isEditing && !ctaInitialized) {
                                LimitKindItem initialType = buttonTypeAdapter.getItemById(adData.ad.settings.adInfo.action);
                                buttonTypePicker.setText(initialType.name);
                                buttonTypeId = initialType.id;
                                reselected = true;
                            } else {
                                buttonTypePicker.setText(kindItems.get(0).name);
                                buttonTypeId = kindItems.get(0).id;
                            }

                            // The per-CTA map decides whether the chosen button needs a support
                            // phone. When it is missing, the row keeps the VISIBLE state set
                            // above.
                            if (adConfig != null && adConfig.phone != null && adConfig.phone.depend != null && adConfig.phone.depend.ctaMap != null) {
                                if (adConfig.phone.depend.ctaMap.get(buttonTypeId)) {
                                    phoneSupportLayout.setVisibility(View.VISIBLE);
                                } else {
                                    phoneSupportLayout.setVisibility(View.GONE);
                                }
                            }

                            renderPreview();
                        }
                    }

                    break;
                case 1:
                    if (adConfig.cta.kindItems != null && adConfig.cta.kindItems.limitKinds != null && buttonTypePicker != null) {
                        for (int i = 0; i < adConfig.cta.kindItems.limitKinds.size(); i++) {
                            kindItems = adConfig.cta.kindItems.limitKinds.get(i).get(requestedType);

                            if (kindItems == null || kindItems.size() == 0) {
                                continue;
                            }

                            buttonTypeAdapter.setItems(kindItems);

                            if (isEditing && !ctaInitialized) {
                                LimitKindItem initialType = buttonTypeAdapter.getItemById(adData.ad.settings.adInfo.action);
                                buttonTypePicker.setText(initialType.name);
                                buttonTypeId = initialType.id;
                                reselected = true;
                            } else {
                                buttonTypePicker.setText(kindItems.get(0).name);
                                buttonTypeId = kindItems.get(0).id;
                            }

                            if (adConfig != null && adConfig.phone != null && adConfig.phone.depend != null && adConfig.phone.depend.ctaMap != null) {
                                if (adConfig.phone.depend.ctaMap.get(buttonTypeId)) {
                                    phoneSupportLayout.setVisibility(View.VISIBLE);
                                } else {
                                    phoneSupportLayout.setVisibility(View.GONE);
                                }
                            }

                            renderPreview();
                        }
                    }

                    break;
                // Case 2 uses the flat cta.items list. When it defaults to the first item, it also
                // disables the picker so the choice is fixed. Phone row visibility follows
                // phone.visible rather than the per-CTA map, although the map must still be
                // non-null for the row to change.
                case 2:
                    if (adConfig.cta.items != null && adConfig.cta.items.size() > 0 && buttonTypePicker != null) {
                        buttonTypeAdapter.setItems(adConfig.cta.items);

                        if (isEditing && !ctaInitialized) {
                            LimitKindItem limitKindItem = buttonTypeAdapter.getItemById(adData.ad.settings.adInfo.action);
                            buttonTypePicker.setText(limitKindItem.name);
                            buttonTypeId = limitKindItem.id;
                            reselected = true;
                        } else {
                            buttonTypePicker.setText(adConfig.cta.items.get(0).name);
                            buttonTypePicker.setEnabled(false);
                            buttonTypeId = adConfig.cta.items.get(0).id;
                        }

                        if (adConfig != null && adConfig.phone != null && adConfig.phone.depend != null && adConfig.phone.depend.ctaMap != null) {
                            if (adConfig.phone.visible) {
                                phoneSupportLayout.setVisibility(View.VISIBLE);
                            } else {
                                phoneSupportLayout.setVisibility(View.GONE);
                            }
                        }

                        renderPreview();
                    }

                    break;
                case 3:
                    if (adConfig.cta.kindItems != null && adConfig.cta.kindItems.limitKinds != null && buttonTypePicker != null) {
                        for (int i = 0; i < adConfig.cta.kindItems.limitKinds.size(); i++) {
                            kindItems = adConfig.cta.kindItems.limitKinds.get(i).get(requestedType);

                            if (kindItems == null || kindItems.size() == 0) {
                                continue;
                            }

                            buttonTypeAdapter.setItems(kindItems);

                            if (isEditing && !ctaInitialized) {
                                LimitKindItem initialType = buttonTypeAdapter.getItemById(adData.ad.settings.adInfo.action);
                                buttonTypePicker.setText(initialType.name);
                                buttonTypeId = initialType.id;
                                reselected = true;
                            } else {
                                buttonTypePicker.setText(kindItems.get(0).name);
                                buttonTypeId = kindItems.get(0).id;
                            }

                            if (adConfig != null && adConfig.phone != null && adConfig.phone.depend != null && adConfig.phone.depend.ctaMap != null) {
                                if (adConfig.phone.depend.ctaMap.get(buttonTypeId)) {
                                    phoneSupportLayout.setVisibility(View.VISIBLE);
                                } else {
                                    phoneSupportLayout.setVisibility(View.GONE);
                                }
                            }

                            renderPreview();
                        }
                    }

                    break;
                default:
                    break;
            }

            // ctaInitialized is set after the switch, not inside the loops, so every matching
            // entry in edit mode restores the saved action, not just the first one.
            if (reselected) {
                ctaInitialized = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "doUpdateAdButtonType", e);
        }
    }

    @Override
    public void onToggle(boolean initDefault) {
        try {
            if (getActivity() instanceof CreateAdsScreen) {
                adData = ((CreateAdsScreen) getActivity()).campaignDetail;

                if (adData != null) {
                    populateForm(initDefault);
                    renderPreview();
                } else {
                    ToastUtils.show(R.string.zad__mess_unknown_error);
                }

                accountEntity = ((CreateAdsScreen) getActivity()).accountInfo;

                if (accountEntity != null) {
                    phoneInput.setText(accountEntity.getPhone());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void submit() {
        try {
            if (adNameInput == null || descInput == null || moreInfoInput == null || noteInput == null) {
                ToastUtils.show(R.string.zad__mess_unknown_error);
                return;
            }

            // A new ad from an unpublished account needs both a cropped cover and a cropped logo.
            // When both are missing, the cover is reported first.
            if (!hasOa && !isEditing) {
                if (croppedLogoPath == null || croppedLogoPath.trim().length() == 0 || croppedCoverPath == null || croppedCoverPath.trim().length() == 0) {
                    if (croppedCoverPath == null || croppedCoverPath.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_select_cover);
                        return;
                    }

                    if (croppedLogoPath == null || croppedLogoPath.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_select_logo);
                        return;
                    }
                }
            }

            String name = adNameInput.getText().toString().trim();
            InputTextBuildEntity config = adConfig.title;

            // Length limits use the trimmed name. With min 5 and max 30, "Shop" (4 characters)
            // gets the message with both bounds, and a 31-character name gets the max-only
            // message.
            if ((config != null && name.length() < config.min) || name.length() > config.max) {
                String msg;

                if (name.trim().length() < config.min) {
                    msg = String.format(getString(R.string.zad__mess_ad_name_invalid), config.min, config.max);
                } else {
                    msg = String.format(getString(R.string.zad__mess_ad_name_invalid_1), config.max);
                }

                ToastUtils.show(msg);
                return;
            }

            // config.regular works as a reject pattern here: a name that fully matches it is
            // refused, with a message that quotes the pattern.
            Pattern pattern = Pattern.compile(config.regular);

            if (pattern.matcher(name).matches()) {
                ToastUtils.show(String.format(getString(R.string.zad__title_regex_validation_format), config.regular));
                return;
            }

            // The phone is checked only while its row is visible. A failure also clears the saved
            // supportPhone before returning.
            if (phoneSupportLayout != null && phoneSupportLayout.getVisibility() == View.VISIBLE) {
                String phone = phoneInput.getText().toString().trim();
                PhoneConfig phoneConfig = adConfig.phone;

                if (phone.length() < phoneConfig.min || phone.length() > phoneConfig.max) {
                    String messPhone;

                    if (phone.trim().length() < phoneConfig.min) {
                        messPhone = String.format(getString(R.string.zad__phone_validation_error), phoneConfig.min, phoneConfig.max);
                    } else {
                        messPhone = String.format(getString(R.string.zad__phone_validation_error_1), phoneConfig.max);
                    }

                    ToastUtils.show(messPhone);
                    adData.ad.settings.adInfo.supportPhone = "";
                    return;
                }

                adData.ad.settings.adInfo.supportPhone = phone;
            }

            // note, desc and moreInfo stay empty when their rows are hidden, and those empty
            // strings are what get saved into caption, description and shortDescription.
            String note = "";

            if (noteLayout != null && noteLayout.getVisibility() == View.VISIBLE) {
                note = noteInput.getText().toString().trim();
                config = adConfig.note;

                if ((config != null && note.length() < config.min) || note.length() > config.max) {
                    String msg;

                    if (note.length() < config.min) {
                        msg = String.format(getString(R.string.zad__mess_ad_note_invalid), config.min, config.max);
                    } else {
                        msg = String.format(getString(R.string.zad__mess_ad_note_invalid_1), config.max);
                    }

                    ToastUtils.show(msg);
                    return;
                }

                pattern = Pattern.compile(config.regular);

                if (pattern.matcher(note).matches()) {
                    ToastUtils.show(String.format(getString(R.string.zad__title_regex_validation_format), config.regular));
                    return;
                }
            }

            String desc = "";

            if (descLayout != null && descLayout.getVisibility() == View.VISIBLE) {
                desc = descInput.getText().toString().trim();
                config = adConfig.desc;

                if ((config != null && desc.length() < config.min) || desc.length() > config.max) {
                    String msg;

                    if (desc.length() < config.min) {
                        msg = String.format(getString(R.string.zad__mess_ad_desc_invalid), config.min, config.max);
                    } else {
                        msg = String.format(getString(R.string.zad__mess_ad_desc_invalid_1), config.max);
                    }

                    ToastUtils.show(msg);
                    return;
                }

                pattern = Pattern.compile(config.regular);

                if (pattern.matcher(desc).matches()) {
                    ToastUtils.show(String.format(getString(R.string.zad__title_regex_validation_format), config.regular));
                    return;
                }
            }

            String moreInfo = "";

            if (moreInfoLayout != null && moreInfoLayout.getVisibility() == View.VISIBLE) {
                moreInfo = moreInfoInput.getText().toString().trim();
                config = adConfig.info;

                if ((config != null && moreInfo.length() < config.min) || moreInfo.length() > config.max) {
                    String msg;

                    if (moreInfo.trim().length() < config.min) {
                        msg = String.format(getString(R.string.zad__mess_ad_more_info_invalid), config.min, config.max);
                    } else {
                        msg = String.format(getString(R.string.zad__mess_ad_more_info_invalid_1), config.max);
                    }

                    ToastUtils.show(msg);
                    return;
                }

                pattern = Pattern.compile(config.regular);

                // An empty more-info text skips the pattern check; note and description are
                // matched even when empty.
                if (moreInfo != null && moreInfo.length() != 0 && pattern.matcher(moreInfo).matches()) {
                    ToastUtils.show(String.format(getString(R.string.zad__more_info_regex_validation_format), config.regular));
                    return;
                }
            }

            if (linkLayout != null && linkInput != null && linkLayout.getVisibility() == View.VISIBLE) {
                String link = linkInput.getText().toString().trim();
                config = adConfig.link;

                if ((config != null && link.length() < config.min) || link.length() > config.max) {
                    String msg;

                    if (link.trim().length() < config.min) {
                        msg = String.format(getString(R.string.zad__hint_input_link_content), config.min, config.max);
                    } else {
                        msg = String.format(getString(R.string.zad__hint_input_link_content_1), config.max);
                    }

                    ToastUtils.show(msg);
                    return;
                }

                pattern = Pattern.compile(config.regular);

                // The link is matched against its pattern only when non-empty, and the matched
                // value is written to targetUrl right away.
                if (link != null && link.length() != 0 && pattern.matcher(link).matches()) {
                    ToastUtils.show(String.format(getString(R.string.zad__link_regex_validation_format), config.regular));
                    return;
                }

                adData.ad.settings.adInfo.targetUrl = link;
            }

            if (displayLayout != null && displayInput != null && displayLayout.getVisibility() == View.VISIBLE) {
                String display = displayInput.getText().toString().trim();
                config = adConfig.display;

                if ((config != null && display.length() < config.min) || display.length() > config.max) {
                    String msg;

                    if (display.trim().length() < config.min) {
                        msg = String.format(getString(R.string.zad__hint_input_display_content), config.min, config.max);
                    } else {
                        msg = String.format(getString(R.string.zad__hint_input_display_content_1), config.max);
                    }

                    ToastUtils.show(msg);
                    return;
                }

                pattern = Pattern.compile(config.regular);

                if (display != null && display.length() != 0 && pattern.matcher(display).matches()) {
                    ToastUtils.show(String.format(getString(R.string.zad__link_regex_validation_format), config.regular));
                    return;
                }

                adData.ad.settings.adInfo.targetDisplayText = display;
            }

            // -1 means no CTA was ever chosen. The error toast is shown and nothing is written.
            if (buttonTypeId == -1) {
                ToastUtils.show(R.string.zad__mess_unknown_error);
            } else {
                adData.ad.adName = name;
                adData.ad.settings.adInfo.caption = note;
                adData.ad.settings.adInfo.description = desc;
                adData.ad.settings.adInfo.shortDescription = moreInfo;
                adData.ad.settings.adInfo.action = buttonTypeId;

                // Save chain order: a cropped cover uploads first and continues to the logo, a
                // cropped logo alone uploads directly, and with neither, the host is told to
                // continue at once.
                if (croppedCoverPath.trim().length() == 0) {
                    if (croppedLogoPath != null && croppedLogoPath.trim().length() != 0) {
                        uploadLogo();
                    } else if (callback != null) {
                        callback.onRetry();
                    }
                } else {
                    uploadCover();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void updateView() {
        try {
            if (getActivity() instanceof CreateAdsScreen) {
                adConfig = ((CreateAdsScreen) getActivity()).adConfig;
                adData = ((CreateAdsScreen) getActivity()).campaignDetail;
                hasOa = ((CreateAdsScreen) getActivity()).isPublished;
                isEditing = ((CreateAdsScreen) getActivity()).isEditMode;
            }

            if (adConfig == null || adData == null) {
                return;
            }

            AdTemplate adTemplate = AdRepository.getInstance().getAdViewTemplate(adData.ad.type);

            if (adTemplate == null) {
                Logger.warn(TAG, "Ad View null");
                return;
            }

            // A hint shows the two-bound message when min is positive and the max-only message
            // otherwise; title min 0 and max 25 shows the max-only message with 25. The title
            // row's visibility is not changed here.
            if (adConfig.title != null && adNameDescText != null && adConfig.title.visible) {
                if (adConfig.title.min > 0) {
                    adNameDescText.setText(String.format(getString(R.string.zad__mess_ad_name_invalid), adConfig.title.min, adConfig.title.max));
                } else {
                    adNameDescText.setText(String.format(getString(R.string.zad__mess_ad_name_invalid_1), adConfig.title.max));
                }

                adNameInput.setMaxLength(adConfig.title.max);
            }

            if (adConfig.link != null && linkDescText != null && adConfig.link.visible) {
                if (adConfig.link.min > 0) {
                    linkDescText.setText(String.format(getString(R.string.zad__hint_input_link_content), adConfig.link.min, adConfig.link.max));
                } else {
                    linkDescText.setText(String.format(getString(R.string.zad__hint_input_link_content_1), adConfig.link.max));
                }

                linkLayout.setVisibility(View.VISIBLE);
                linkInput.setMaxLength(adConfig.link.max);
                // The stored target URL is loaded when the row is shown; populateForm sets the
                // same value.
                linkInput.setText(adData.ad.settings.adInfo.targetUrl);
            } else {
                linkLayout.setVisibility(View.GONE);
            }

            // Phone hints and max length are applied whether or not the row is shown; visibility
            // is left to onProgress and the CTA picker.
            if (adConfig.phone != null && phoneDescText != null) {
                if (adConfig.phone.min > 0) {
                    phoneDescText.setText(String.format(getString(R.string.zad__phone_validation_error), adConfig.phone.min, adConfig.phone.max));
                } else {
                    phoneDescText.setText(String.format(getString(R.string.zad__phone_validation_error_1), adConfig.phone.max));
                }

                phoneInput.setMaxLength(adConfig.phone.max);
            }

            if (adConfig.note != null && noteDescText != null && adConfig.note.visible) {
                noteLayout.setVisibility(View.VISIBLE);

                if (adConfig.note.min > 0) {
                    noteDescText.setText(String.format(getString(R.string.zad__mess_ad_note_invalid), adConfig.note.min, adConfig.note.max));
                } else {
                    noteDescText.setText(String.format(getString(R.string.zad__mess_ad_note_invalid_1), adConfig.note.max));
                }

                noteInput.setMaxLength(adConfig.note.max);
            } else {
                noteLayout.setVisibility(View.GONE);
            }

            if (adConfig.desc != null && descInfoText != null && adConfig.desc.visible) {
                descLayout.setVisibility(View.VISIBLE);

                if (adConfig.desc.min > 0) {
                    descInfoText.setText(String.format(getString(R.string.zad__mess_ad_desc_invalid), adConfig.desc.min, adConfig.desc.max));
                } else {
                    descInfoText.setText(String.format(getString(R.string.zad__mess_ad_desc_invalid_1), adConfig.desc.max));
                }

                descInput.setMaxLength(adConfig.desc.max);
            } else {
                descLayout.setVisibility(View.GONE);
            }

            if (adConfig.info != null && moreInfoDescText != null && adConfig.info.visible) {
                moreInfoLayout.setVisibility(View.VISIBLE);

                if (adConfig.info.min > 0) {
                    moreInfoDescText.setText(String.format(getString(R.string.zad__mess_ad_more_info_invalid), adConfig.info.min, adConfig.info.max));
                } else {
                    moreInfoDescText.setText(String.format(getString(R.string.zad__mess_ad_more_info_invalid_1), adConfig.info.max));
                }

                moreInfoInput.setMaxLength(adConfig.info.max);
            } else {
                moreInfoLayout.setVisibility(View.GONE);
            }

            if (adConfig.display != null && displayDescText != null && adConfig.display.visible) {
                if (adConfig.display.min > 0) {
                    displayDescText.setText(String.format(getString(R.string.zad__hint_input_display_content), adConfig.display.min, adConfig.display.max));
                } else {
                    displayDescText.setText(String.format(getString(R.string.zad__hint_input_display_content_1), adConfig.display.max));
                }

                displayLayout.setVisibility(View.VISIBLE);
                displayInput.setText(adData.ad.settings.adInfo.targetDisplayText);
                displayInput.setMaxLength(adConfig.display.max);
            } else {
                displayLayout.setVisibility(View.GONE);
            }

            if (adConfig.cover != null && adConfig.cover.enabled) {
                // maxSize is integer-divided by 1000 before formatting, so 250000 shows as 250 and
                // anything under 1000 shows as 0. The cover row's visibility is not changed.
                coverDescText.setText(String.format(getString(R.string.zad__mess_pick_image_info), adTemplate.cover.maxSize / 1000, adTemplate.cover.width, adTemplate.cover.height));
            }

            if (adConfig.icon != null && adConfig.icon.enabled) {
                iconLayout.setVisibility(View.VISIBLE);
                iconDescText.setText(String.format(getString(R.string.zad__mess_pick_image_info), adTemplate.icon.maxSize / 1000, adTemplate.icon.width, adTemplate.icon.height));
            } else {
                iconLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.error(TAG, "doUpdateView", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Sends the picked image to the crop screen without a CROP_COVER extra; the result
                // returns on 1005 and is stored as the cover crop.
                case 1003:
                    Intent cropIntent = new Intent(getActivity(), CropImageScreen.class);
                    cropIntent.putExtra("IMAGE_URI", data.getData().toString());
                    getActivity().startActivityForResult(cropIntent, 1005);
                    break;
                case 1004:
                    if (data != null && data.getData() != null && data.getData().toString().trim().length() != 0) {
                        pickedCoverUri = data.getData().toString();
                    }

                    Intent intent = new Intent(getActivity(), CropImageScreen.class);
                    intent.putExtra("IMAGE_URI", data.getData().toString());
                    intent.putExtra("CROP_COVER", true);
                    getActivity().startActivityForResult(intent, 1005);
                    break;
                case 1005:
                    // Locked like the default-cover write in loadPreviewAsync, so a background
                    // default cannot replace this user crop.
                    synchronized (this) {
                        croppedCoverPath = data.getStringExtra("IMAGE_URI");
                    }
                    updateImageButtons();
                    renderPreview();
                    break;
                case 1007:
                    if (data != null && data.getData() != null && data.getData().toString().trim().length() != 0) {
                        pickedLogoUri = data.getData().toString();
                    }

                    Intent intent2 = new Intent(getActivity(), CropImageScreen.class);
                    intent2.putExtra("IMAGE_URI", data.getData().toString());
                    intent2.putExtra("CROP_COVER", false);
                    getActivity().startActivityForResult(intent2, 1008);
                    break;
                case 1008:
                    croppedLogoPath = data.getStringExtra("IMAGE_URI");
                    updateImageButtons();
                    renderPreview();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback = (FragmentNavigator) context;

        if (getActivity() instanceof CreateAdsScreen) {
            ((CreateAdsScreen) context).progressListener = this;
            adConfig = ((CreateAdsScreen) context).adConfig;
            campaignSelector = ((CreateAdsScreen) context).campaignSelector;
        }
    }

    /**
     * Initialize all views and fragment layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. When reused, it is first detached from
        // its old parent, since a view can have only one parent, and bindViews, the dialog and the
        // listeners are not set up again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_ad_view_layout, container, false);
            bindViews();
            initCtaDialog();
            setListeners();
        } else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }

        return contentView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5002: {
                int id;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    id = R.string.zad__mess_allow_permission_read_external_storage;
                } else {
                    id = R.string.zad__mess_deny_permission_read_external_storage;
                }

                ToastUtils.show(id);
                break;
            }
        }
    }
}
