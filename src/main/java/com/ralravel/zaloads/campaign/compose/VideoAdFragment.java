/*
 * Drives the video-ad form inside the compose screen: it binds the text fields, media pickers, an
 * embedded video player and an HTML ad preview, colours each field's hint against limits from the
 * host's build configuration, and on submit writes the values into the shared ad detail before
 * uploading media. Host data is read from ComposeAdsScreen fields, and event-bus TypedValue codes
 * trigger view setup, data loading, button-type changes and submission. Playback is a small state
 * machine in updatePlayState, fed by player callbacks, the seek bar and taps, with playPosition,
 * paused and seekPending shared between them. Uploads chain video, then cover, then logo, each
 * only when new media exists, and the chain ends by posting event code 6007.
 */
package com.ralravel.zaloads.campaign.compose;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.SearchAdapter;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdRequest;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.FieldSettings;
import com.ralravel.zaloads.entity.InputTextBuildEntity;
import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.entity.LimitKindItem;
import com.ralravel.zaloads.entity.PhoneConfig;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.ui.base.EventBusFragment;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.cache2.AdTemplateRenderer;
import com.ralravel.zaloads.state.VideoState;
import com.ralravel.zaloads.ui.ComposeAdsScreen;
import com.ralravel.zaloads.ui.CropImageScreen;
import com.ralravel.zaloads.ui.MoreInfoScreen;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.CustomSearchView;
import com.ralravel.zaloads.uicomponent.VideoAdPreviewView;
import com.ralravel.zaloads.uicomponent.VideoPlayerView;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;
import com.ralravel.zaloads.uicomponent.scalablevideoview.TextureVideoView;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoAdFragment extends EventBusFragment {
    private static final String TAG = "a";
    private SearchAdapter adapter;
    /**
     * The ad being edited, taken by reference from the host's adDetail in loadAdData and
     * updateViews. submitAd and the upload callbacks write into its ad.settings, so the host sees
     * those changes through the same object.
     */
    private CampaignDetail adEntity = null;

    /**
     * Shows the chosen button-type name; its text is also read back as the preview's
     * call-to-action label when the button-type section is visible.
     */
    private ZadPickDataView buttonTypePicker = null;
    private RecyclerView roundList = null;
    /**
     * Dialog holding the searchable button-type list; built once in createButtonTypeDialog and
     * shown or dismissed only through the two helpers that first check isShowing.
     */
    private MaterialDialog listDialog = null;
    /**
     * Per-field limits and visibility flags (title, link, phone, note, desc, info, display, cta,
     * cover, icon, video). The text watchers and submitAd dereference it directly, so it must be
     * set by onAttach or updateViews before the user types or submits.
     */
    private AdCampaign buildConfig = null;
    private CustomSearchView searchView = null;
    /**
     * -1 means no button type has been chosen; submitAd stops with the unknown-error toast while
     * it is still -1. fillAdData, updateButtonType and the list listener overwrite it.
     */
    private int ctaTypeId = -1;
    private AdWebView webView = null;
    /**
     * Visibility of this section decides whether submitAd validates and stores the support phone;
     * it is toggled by cta.enabled and by the ctaMap lookup for the chosen button type.
     */
    private View phoneSupportView = null;
    private View buttonTypeView = null;
    /**
     * Assigned only in onAttach; updateButtonType switches on its tag to decide whether to fill
     * the button-type list.
     */
    private CampaignSelectorEntity campaignSelector = null;
    private AccountInfo adInfo = null;
    private ZadEditText adNameEdit = null;
    private ZadEditText linkEdit = null;
    private ZadEditText noteEdit = null;
    private ZadEditText phoneEdit = null;
    private ZadEditText descEdit = null;
    private ZadEditText displayEdit = null;
    private ZadEditText moreInfoEdit = null;
    private TextView editImageText = null;
    private TextView editLogoText = null;

    private TextView adNameDesc = null;
    private TextView linkDesc = null;
    private TextView phoneDesc = null;
    private TextView noteDesc = null;
    private TextView descInfo = null;
    private TextView displayDesc = null;
    private TextView coverDesc = null;
    private TextView moreInfoDesc = null;
    private TextView iconDesc = null;
    private TextView videoDesc = null;
    private VideoPlayerView videoAdView = null;
    private TextureVideoView videoPlayer = null;
    private ImageView previewFrame = null;
    private ImageView playIcon = null;
    private VideoAdPreviewView adPreview = null;
    /**
     * Last state passed to updatePlayState, except that PLAY and RESUME both leave it at PLAY; the
     * player click handler toggles on it.
     */
    private VideoState playState = null;
    private SeekBar seekBar = null;
    /**
     * Set only by a user drag on the seek bar; the next RESUME seeks to playPosition plus 200 ms
     * once and clears it.
     */
    private boolean seekPending = false;
    /**
     * Set in onPause. While true, onPrepared returns before touching the UI and the progress timer
     * cancels itself on its next tick; PLAY and a qualifying onResume clear it.
     */
    private boolean paused = false ;

    /**
     * Becomes true only when a crop result for the cover arrives. Until then the cover is not
     * uploaded, and in edit mode the preview frame shows coverImageUri rather than coverPath.
     */
    private boolean coverPicked = false;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    /**
     * Drives the time label and seek bar while playing; replaced on every startProgressTimer call
     * and cancelled on pause, failure, success and player errors.
     */
    private CountDownTimer progressTimer = null;
    /**
     * Hides the video info overlay three seconds after it is started; cancelled while the user
     * drags the seek bar.
     */
    private CountDownTimer hideInfoTimer = null;
    private View videoInfoView = null;
    /**
     * Each media item keeps a URI string (from a picker or the host) and a local file path. Empty
     * string means unset, and every check in this class tests for null or blank rather than
     * relying on one of them.
     */
    private String coverImageUri = "";
    private String coverPath = "";
    private String logoUri = "";
    private String logoPath = "";
    private String videoUri = "";
    private String videoPath = "";
    /**
     * Playback position in milliseconds, shared by the progress timer, the seek bar, PAUSE and
     * onPrepared, which restores a non-zero value by seeking.
     */
    private int playPosition = 0;
    private int videoDuration = 0;
    private MediaPlayer mediaPlayer = null;
    private View linkView = null ;
    private View noteView = null ;
    private View descView = null ;
    private View moreInfoView = null ;
    private View displayView = null;
    private View selectIconView = null ;
    /**
     * Set by event 7000. It is passed to MoreInfoScreen, makes the preview fall back to bundled
     * assets when false, and when false makes submitAd require a logo for new ads.
     */
    private boolean hasOa = true ;
    /**
     * Copied from the host's editMode in updateViews. When true, media come from host URLs,
     * submitAd skips the media-presence checks and updateButtonType selects the ad's saved action.
     */
    private boolean isVideoAd = false;
    /**
     * Read only in updateButtonType: while it is false in edit mode, the picker starts on the ad's
     * saved action instead of the list's first entry.
     */
    private boolean ctaPreset = false;
    /**
     * Returns a new VideoAdFragment with no arguments bundle; all data reaches it later through
     * the host activity and bus events.
     */
    public static Fragment buildLoadingDialog() {
        VideoAdFragment dialog = new VideoAdFragment();
        return dialog;
    }
    @Override
    public void onAttach(Context context) {
        // Host values are copied only when the activity is a ComposeAdsScreen; otherwise
        // buildConfig stays null until updateViews and campaignSelector stays null for good.
        super.onAttach(context);
        if (getActivity() instanceof ComposeAdsScreen) {
            ComposeAdsScreen composeAdsScreen = (ComposeAdsScreen) context;
            this.buildConfig = composeAdsScreen.buildInfo;
            this.campaignSelector = composeAdsScreen.campaignSelector;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in contentView, so on a later call it is detached from its old
        // parent and returned again; binding, dialog creation and listener wiring run only on the
        // first inflation.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_video_ad_view_layout, container, false);
            bindViews();
            // Must come before setListeners, which dereferences the adapter and searchView created
            // here.
            createButtonTypeDialog();
            setListeners();
        } else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        return contentView;
    }
    /**
     * Applies a playback state: records it, drives the TextureVideoView and toggles the preview
     * frame, play icon and seek bar. Any exception is logged and swallowed, so a failing
     * transition leaves the UI as far as it got.
     */
    private void updatePlayState(VideoState state) {
        try {
            Logger.debug(TAG, "VIDEO VIEW STATE " + state);
            playState = state;
            switch (playState) {
                case NO_SOURCE:
                    previewFrame.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    break;
                // Stops playback and clears the video URI and path, so the tap handlers afterwards
                // ask for a new video and a new pick is needed before playing again.
                case PLAY_FAILED:
                    videoPlayer.stopPlayback();
                    previewFrame.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    playPosition = 0;
                    videoUri = "";
                    videoPath = "";
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    break;
                // Playback reached the end: rewinds the player and seek bar and zeroes
                // playPosition, so the next PLAY starts from the beginning.
                case PLAY_SUCCESS:
                    if (videoPlayer != null) {
                        videoPlayer.seekTo(0);
                        seekBar.setProgress(0);
                    }
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    playPosition = 0;
                    previewFrame.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    break;
                case READY_TO_PLAY:
                    previewFrame.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    break;
                // Duration is re-read on every PLAY so the seek bar's max uses the same
                // millisecond scale as getCurrentPosition, which the progress timer writes into
                // it.
                case PLAY:
                    playState = VideoState.PLAY;
                    if (videoPlayer != null) {
                        if (paused) {
                            paused = false;
                        }
                        videoDuration = videoPlayer.getDuration();
                        seekBar.setMax(videoDuration);
                        videoPlayer.start();
                        startProgressTimer();
                    }
                    previewFrame.setVisibility(View.GONE);
                    playIcon.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    break;
                // Saves the position and pauses only when the player is actually playing; the play
                // icon is shown either way and playState stays PAUSE.
                case PAUSE:
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        playPosition = videoPlayer.getCurrentPosition();
                        Logger.debug(TAG, "P2: " + playPosition);
                        videoPlayer.pause();
                        if (progressTimer != null) {
                            progressTimer.cancel();
                        }
                    }
                    playIcon.setVisibility(View.VISIBLE);
                    break;
                // Stored as PLAY so the next tap on the player pauses. After a drag the seek lands
                // 200 ms past the chosen position, e.g. dropping the thumb at 5000 seeks to 5200.
                case RESUME:
                    playState = VideoState.PLAY;
                    if (videoPlayer != null) {
                        if (seekPending) {
                            seekPending = false;
                            videoPlayer.seekTo(playPosition + 200);
                        }
                        videoPlayer.start();
                        videoDuration = videoPlayer.getDuration();
                        seekBar.setMax(videoDuration);

                        startProgressTimer();
                    } else {
                        Logger.debug(TAG, "mVvPlayer " + videoPlayer);
                    }
                    playIcon.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
    }
    /**
     * true opens a cover picker with request code 1004, false a logo picker with 1007. Below
     * Android N it uses ACTION_GET_CONTENT without a permission check; from N it needs
     * READ_EXTERNAL_STORAGE and, lacking it, only requests it with code 5002, so the user must tap
     * again after granting.
     */
    private void openImagePicker(boolean coverOrLogo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (coverOrLogo) {
                getActivity().startActivityForResult(intent, 1004);
            } else {
                getActivity().startActivityForResult(intent, 1007);
            }
        } else {
            // Using permission
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        5002);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                if (coverOrLogo) {
                    getActivity().startActivityForResult(intent, 1004);
                } else {
                    getActivity().startActivityForResult(intent, 1007);
                }
            }
        }
    }
    /**
     * Copies the saved name, HTML-formatted description, short description and caption, target URL
     * and display text into the form, then the saved action as ctaTypeId. Returns quietly while
     * adEntity or its ad is null, and an exception part way leaves the remaining fields as they
     * were.
     */
    private void fillAdData(boolean setFirstType) {
        try {
            if (adEntity == null || adEntity.ad == null) {
                Logger.debug(TAG, "Data is not ready for render");
                return;
            }
            adNameEdit.setText(adEntity.ad.adName);
            String consultingInfo = adEntity.ad.settings.adInfo.description;
            // The Html.fromHtml overload with a flags argument exists only from API 24, hence the
            // same branch for each HTML field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descEdit.setText(Html.fromHtml(consultingInfo, Html.FROM_HTML_MODE_COMPACT));
            } else {
                descEdit.setText(Html.fromHtml(consultingInfo));
            }

            String moreInfo = adEntity.ad.settings.adInfo.shortDescription;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                moreInfoEdit.setText(Html.fromHtml(moreInfo, Html.FROM_HTML_MODE_COMPACT));
            } else {
                moreInfoEdit.setText(Html.fromHtml(moreInfo));
            }

            String note = adEntity.ad.settings.adInfo.caption;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                noteEdit.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_COMPACT));
            } else {
                noteEdit.setText(Html.fromHtml(note));
            }

            linkEdit.setText(adEntity.ad.settings.adInfo.targetUrl);
            displayEdit.setText(adEntity.ad.settings.adInfo.targetDisplayText);
            ctaTypeId = adEntity.ad.settings.adInfo.action;
            // Enables the crop buttons according to the media URIs known at this point.
            updateEditButtons();

            if (buildConfig != null
                    && buildConfig.limitKind != null
                    && buildConfig.limitKind.items != null
                    && buildConfig.limitKind.items.size() != 0) {
                // When asked, the first limitKind item's metricId becomes the group key passed to
                // updateButtonType, which looks it up in each cta limitKinds map; nothing happens
                // when the list is missing or empty.
                if (setFirstType) {
                    int firsDefaultType = buildConfig.limitKind.items.get(0).metricId;
                    updateButtonType(firsDefaultType);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "initData", ex);
        }
    }
    /**
     * Must run right after inflation; every later method uses these fields. Each cast assumes the
     * layout holds that id with the matching view type.
     */
    private void bindViews() {
        adNameEdit = (ZadEditText) contentView.findViewById(R.id.zad__avf_et_ad_name);
        linkEdit = (ZadEditText) contentView.findViewById(R.id.zad__avf_et_link);
        phoneEdit = (ZadEditText) contentView.findViewById(R.id.zad__avf_et_phone_support);
        noteEdit = (ZadEditText) contentView.findViewById(R.id.zad__avf_et_note);
        descEdit = (ZadEditText) contentView.findViewById(R.id.zad__avf_et_desc);
        displayEdit = (ZadEditText) contentView.findViewById(R.id.zad__avf_et_display);
        moreInfoEdit = (ZadEditText) contentView.findViewById(R.id.zad__avf_et_more_info);
        buttonTypePicker = (ZadPickDataView) contentView.findViewById(R.id.zad__avf_pdv_button_type);
        webView = (AdWebView) contentView.findViewById(R.id.zad__avf_web_view);
        buttonTypeView = contentView.findViewById(R.id.zad__avf_v_button_type);
        editImageText = (TextView) contentView.findViewById(R.id.zad__avf_v_edit_image);
        editLogoText = (TextView) contentView.findViewById(R.id.zad__avf_v_edit_logo);
        adPreview = (VideoAdPreviewView) contentView.findViewById(R.id.zad__avf_v_ad_preview);
        videoAdView = (VideoPlayerView) contentView.findViewById(R.id.zad__avf_vav_view);
        seekBar = (SeekBar) contentView.findViewById(R.id.zad__avf_seek_bar);
        videoPlayer = (TextureVideoView) contentView.findViewById(R.id.zad__avf_vv_video);
        previewFrame = (ImageView) contentView.findViewById(R.id.zad__avf_iv_video_frame);
        playIcon = (ImageView) contentView.findViewById(R.id.zad__avf_iv_play);
        phoneSupportView = contentView.findViewById(R.id.zad__avf_v_phone_support);
        adNameDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_ad_name_desc);
        linkDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_link_desc);
        phoneDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_phone_desc);
        noteDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_note_desc);
        descInfo = (TextView) contentView.findViewById(R.id.zad__etf_tv_desc_info);
        displayDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_display_desc);
        coverDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_cover_desc);
        moreInfoDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_more_info);
        iconDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_icon_desc);
        videoDesc = (TextView) contentView.findViewById(R.id.zad__etf_tv_video_desc);
        currentTimeText = (TextView) contentView.findViewById(R.id.zad__avf_tv_current_time);
        totalTimeText = (TextView) contentView.findViewById(R.id.zad__avf_tv_total_time);
        videoInfoView = contentView.findViewById(R.id.zad__avf_v_video_info);
        linkView = contentView.findViewById(R.id.zad__avf_v_link) ;
        noteView = contentView.findViewById(R.id.zad__avf_v_note) ;
        descView = contentView.findViewById(R.id.zad__avf_v_desc) ;
        moreInfoView = contentView.findViewById(R.id.zad__avf_v_more_info) ;
        displayView = contentView.findViewById(R.id.zad__avf_v_display);
        selectIconView = contentView.findViewById(R.id.zad__avf_v_select_icon);
    }

    /**
     * Wires every interactive view once. The adapter and searchView must already exist;
     * buildConfig is read inside the text watchers, so it only has to be set before the first text
     * change.
     */
    private void setListeners() {
        setupVideoPlayerListeners();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags record a position; the progress timer's own setProgress calls
                // arrive with fromUser false and are ignored here.
                if (fromUser) {
                    seekPending = true;
                    playPosition = progress ;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback and cancels the overlay's hide timer; releasing
                // resumes, and startProgressTimer starts the hide timer again.
                updatePlayState(VideoState.PAUSE);
                if (hideInfoTimer != null) {
                    hideInfoTimer.cancel();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePlayState(VideoState.RESUME);
            }
        });
        videoAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "mVavAdView click");
                // Tapping needs both a URI and a file path. With them, PLAY pauses and any other
                // state, including READY_TO_PLAY, goes through RESUME.
                if (videoUri == null || videoUri.trim().length() == 0
                        || videoPath == null || videoPath.trim().length() == 0) {
                    ToastUtils.show(R.string.zad__mess_select_video);
                    return;
                }
                updatePlayState((playState == VideoState.PLAY) ? VideoState.PAUSE : VideoState.RESUME);
            }
        });
        previewFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "mIvPreviewFrame click");
                if (videoUri == null || videoUri.trim().length() == 0
                        || videoPath == null || videoPath.trim().length() == 0) {
                    ToastUtils.show(R.string.zad__mess_select_video);
                    return;
                }
                // Tapping the cover frame uses PLAY, which also clears paused and starts from the
                // player's current position.
                updatePlayState(VideoState.PLAY);
            }
        });
        contentView.findViewById(R.id.zad__avf_v_more_info_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a ComposeAdsScreen host: otherwise it toasts and throws
                // IllegalAccessError. adEntity is dereferenced before the adId check, so ad data
                // must be loaded before this is tapped.
                if (!(getActivity() instanceof ComposeAdsScreen)) {
                    ToastUtils.show(R.string.zad__mess_unknown_error);
                    throw new IllegalAccessError("Activity must be CreateAdScreen");
                }
                String adId = ((ComposeAdsScreen) getActivity()).adId;
                String categories = ((ComposeAdsScreen) getActivity()).categoriesJson;
                String userFileUsed = adEntity.ad.settings.adInfo.fileId;
                if (adId == null || adId.trim().length() == 0) {
                    ToastUtils.show(R.string.zad__mess_unknown_error);
                    return;
                }
                Intent intent = new Intent(getActivity(), MoreInfoScreen.class);
                intent.putExtra("AD_ID", adId);
                intent.putExtra("HAS_OA", hasOa);
                intent.putExtra("CATEGORY_LIST", categories);
                intent.putExtra("USER_FILE_UPLOADED", userFileUsed);
                getActivity().startActivityForResult(intent, 1006);
            }
        });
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
        contentView.findViewById(R.id.zad__avf_v_upload_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickVideo();
            }
        });
        adNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String input = charSequence.toString().trim();
                // Recolours the name hint while typing: the highlight colour when the trimmed
                // length falls outside [min, max], e.g. with min 1 and max 30 an empty or
                // 31-character name is highlighted. Unlike the other text watchers it does not
                // refresh the preview.
                InputTextBuildEntity input_ad_name = buildConfig.title;
                if (input_ad_name == null || adNameDesc == null) return;
                long validString = input.trim().length();
                if (validString > input_ad_name.max || validString < input_ad_name.min) {
                    adNameDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                } else {
                    adNameDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-cropping is offered only for a local or content URI; a blank URI or a remote
                // http(s) address does nothing.
                if (coverImageUri == null || coverImageUri.trim().length() == 0) {
                    return;
                }
                if (coverImageUri.startsWith("http") || coverImageUri.startsWith("https")) {
                    return;
                }
                //Go to crop screen
                Intent intent = new Intent(getActivity(), CropImageScreen.class);
                // CROP_COVER true asks the crop screen for the cover shape; its result returns
                // with request code 1005.
                intent.putExtra("IMAGE_URI", coverImageUri);
                intent.putExtra("CROP_COVER", true);
                getActivity().startActivityForResult(intent, 1005);
            }
        });
        editLogoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (logoUri == null || logoUri.trim().length() == 0) {
                    return;
                }
                if (logoUri.startsWith("http") || logoUri.startsWith("https")) {
                    return;
                }
                //Go to crop screen
                Intent intent = new Intent(getActivity(), CropImageScreen.class);
                // Same as the cover path above, with CROP_COVER false and result code 1008 for the
                // logo.
                intent.putExtra("IMAGE_URI", logoUri);
                intent.putExtra("CROP_COVER", false);
                getActivity().startActivityForResult(intent, 1008);
            }
        });
        buttonTypePicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                showButtonTypeDialog();
            }
        });
        adapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int fieldId, Object value) {
                // A row in the button-type dialog was chosen; value must be a LimitKindItem. The
                // id, name, phone visibility (when ctaMap exists), preview and dialog are all
                // updated from it.
                LimitKindItem theType = (LimitKindItem) value;
                ctaTypeId = theType.id;
                buttonTypePicker.setText(theType.name);
                if (buildConfig != null
                        && buildConfig.phone != null
                        && buildConfig.phone.depend != null
                        && buildConfig.phone.depend.ctaMap != null) {
                    // ctaMap maps a button-type id to whether a support phone is needed; only with
                    // a true entry does the phone section show.
                    if (buildConfig.phone.depend.ctaMap.get(ctaTypeId)) {
                        phoneSupportView.setVisibility(View.VISIBLE);
                    } else {
                        phoneSupportView.setVisibility(View.GONE);
                    }
                }
                renderAdPreview();
                dismissButtonTypeDialog();
            }
        });
        searchView.setOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Filters the list as the user types; the search view itself is created hidden in
                // createButtonTypeDialog.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String input = charSequence.toString().trim();
                // Colours the phone hint against buildConfig.phone's min and max, the same bounds
                // submitAd enforces when the phone section is visible.
                PhoneConfig input_phone = buildConfig.phone;
                if (input_phone == null || descInfo == null) return;
                long validString = input.trim().length();
                if (validString > input_phone.max || validString < input_phone.min) {
                    phoneDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                } else {
                    phoneDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString().trim();
                // Each of the following watchers colours its hint against its own limits from
                // buildConfig and then re-renders the preview, so every keystroke starts a new
                // preview task.
                InputTextBuildEntity input_short_desc = buildConfig.desc;
                if (input_short_desc != null && descInfo != null) {
                    long validString = input.trim().length();
                    if (validString > input_short_desc.max || validString < input_short_desc.min) {
                        descInfo.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        descInfo.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }
                renderAdPreview();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        moreInfoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString().trim();
                InputTextBuildEntity input_more_info = buildConfig.info;
                if (input_more_info != null && moreInfoDesc != null) {
                    long validString = input.trim().length();
                    if (validString > input_more_info.max || validString < input_more_info.min) {
                        moreInfoDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        moreInfoDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }
                renderAdPreview();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        noteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString().trim();
                InputTextBuildEntity input_note = buildConfig.note;
                if (input_note != null && noteDesc != null) {
                    long validString = input.trim().length();
                    if (validString > input_note.max || validString < input_note.min) {
                        noteDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        noteDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }
                renderAdPreview();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        linkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString().trim();
                // Link watcher; the preview later copies this text into the info line when the
                // link section is visible.
                InputTextBuildEntity input_link = buildConfig.link;
                if (input_link != null && linkDesc != null) {
                    long validString = input.trim().length();
                    if (validString > input_link.max || validString < input_link.min) {
                        linkDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        linkDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }
                renderAdPreview();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        displayEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString().trim();
                InputTextBuildEntity input_display = buildConfig.display;
                if (input_display != null && displayDesc != null) {
                    long validString = input.trim().length();
                    if (validString > input_display.max || validString < input_display.min) {
                        displayDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_highlight_color));
                    } else {
                        displayDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                    }
                }
                renderAdPreview();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Built once here; startProgressTimer starts it whenever playback begins or resumes, and
        // the overlay is hidden when it finishes.
        hideInfoTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                videoInfoView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Same permission pattern as openImagePicker, restricted to video/mp4 and returning under
     * request code 1011; without the permission it only requests it.
     */
    private void pickVideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("video/mp4");
            getActivity().startActivityForResult(intent, 1011);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        5002);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/mp4");
                getActivity().startActivityForResult(intent, 1011);
            }
        }

    }

    /**
     * Enables each crop button only when its source URI is non-blank. It must run after bindViews,
     * because the else branches call setEnabled on the views as well.
     */
    private void updateEditButtons() {
        if (coverImageUri != null
                && coverImageUri.trim().length() != 0
                && editImageText != null) {

            editImageText.setEnabled(true);
        } else {
            editImageText.setEnabled(false);
        }

        if (logoUri != null
                && logoUri.trim().length() != 0
                && editLogoText != null) {

            editLogoText.setEnabled(true);
        } else {
            editLogoText.setEnabled(false);
        }
    }

    private void createButtonTypeDialog() {
        try {
            // The dialog is built with the fragment's activity, so this needs an attached
            // fragment. Failures are only logged.
            listDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();
            View customView = listDialog.getCustomView();
            searchView = (CustomSearchView) customView.findViewById(R.id.zad__csv_search_view);
            searchView.setHint(R.string.zad__hint_input_button);
            searchView.setVisibility(View.GONE);
            roundList = (RecyclerView) customView.findViewById(R.id.zad__csv_rv_round_list);
            roundList.setLayoutManager(new LinearLayoutManager(getActivity()));
            roundList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            adapter = new SearchAdapter(getActivity());
            roundList.setAdapter(adapter);
            // Tries to fill the list with the current ctaTypeId; it returns early unless
            // buildConfig and its cta are already set.
            updateButtonType(ctaTypeId);
        } catch (Exception ex) {
            Logger.exception(TAG, ex);
        }
    }

    /**
     * Replaces any running progress timer with one lasting the video's whole duration and ticking
     * every 100 ms, so after a resume it can outlast playback, e.g. a 30 s video resumed at 20 s
     * keeps ticking for 30 s. Each tick copies the player position into playPosition, the time
     * label and the seek bar.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new CountDownTimer(videoPlayer.getDuration(), 100) {
            @Override
            public void onTick(long l) {
                // A paused flag cancels the timer from inside its own tick, but the rest of this
                // tick still runs once more.
                if (paused) {
                    paused = false;
                    progressTimer.cancel();
                }
                playPosition = videoPlayer.getCurrentPosition();
                Logger.debug(TAG, "P3: " + playPosition);
                currentTimeText.setText(DateUtils.formatDuration(playPosition));
                seekBar.setProgress(playPosition);
            }

            @Override
            public void onFinish() {
                // When the timer runs out, the seek bar returns to zero regardless of where the
                // player is.
                seekBar.setProgress(0);
            }
        };
        progressTimer.start();
        // Shows the time overlay and starts the three-second hide timer.
        videoInfoView.setVisibility(View.VISIBLE);
        if (hideInfoTimer != null) {
            hideInfoTimer.start();
        }
    }

    private void showButtonTypeDialog() {
        if (listDialog != null && !listDialog.isShowing()) {
            listDialog.show();
        }
    }

    private void dismissButtonTypeDialog() {
        if (listDialog != null && listDialog.isShowing()) {
            listDialog.dismiss();
        }
    }

    /**
     * First link of the upload chain. doInBackground returns null on any exception; onPostExecute
     * writes the remote URL and the duration in whole seconds, e.g. 45 800 ms is stored as 45,
     * then moves on to the cover, the logo or the 6007 event. A failed upload stops the chain with
     * a toast and posts nothing.
     */
    private void uploadVideo() {
        if (videoUri == null || videoUri.trim().length() == 0) {
            ToastUtils.show(R.string.zad__mess_select_video);
            return;
        }
        // Without a network the chain ends here with a toast and no event is posted.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String videoPathRemote = null;
                    try {
                        videoPathRemote = AdDataManager.getInstance().uploadVideo(videoPath);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }
                    return videoPathRemote;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog(getString(R.string.zad__mess_uploading_video));
                    Logger.info(TAG, "[Uploading video] " + videoPath);
                }

                @Override
                protected void onPostExecute(String videoPathRemote) {
                    super.onPostExecute(videoPathRemote);
                    try {
                        hideLoadingDialog();
                        Logger.info(TAG, "Video path: " + videoPathRemote);
                        if (videoPathRemote == null || videoPathRemote.trim().length() == 0) {
                            ToastUtils.show(R.string.zad__mess_upload_video_error);
                            return;
                        }
                        if (videoPathRemote != null && videoPathRemote.trim().length() != 0) {
                            adEntity.ad.settings.image.videoUrl = videoPathRemote;
                            adEntity.ad.settings.image.videoDuration = (videoDuration / 1000);
                        }
                        // Same rule as submitAd: the cover is uploaded only after a crop result
                        // set coverPicked, and the logo only when logoPath is non-blank.
                        if (coverPath == null || coverPath.trim().length() == 0 || !coverPicked) {
                            //no new cover
                            if (logoPath == null || logoPath.trim().length() == 0) {
                                //No new logo
                                EventBus.getDefault().post(new TypedValue(6007));
                            } else {
                                //Now it must upload logo
                                uploadLogo();
                            }

                        } else {
                            //Now it must upload cover
                            uploadCover();
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Second link: uploads the cropped cover at coverPath, stores the result as landscapeCoverUrl,
     * then uploads the logo or posts 6007. A blank coverPath or a failed upload ends the chain
     * with a toast and no event.
     */
    private void uploadCover() {
        if (coverPath == null || coverPath.trim().length() == 0) {
            ToastUtils.show(R.string.zad__mess_select_cover);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String coverPathRemote = null;
                    try {
                        coverPathRemote = AdDataManager.getInstance().uploadImage(coverPath);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }
                    return coverPathRemote;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog(getString(R.string.zad__mess_uploading_cover));
                    Logger.info(TAG, "[Uploading cover] " + coverPath);
                }

                @Override
                protected void onPostExecute(String coverPathRemote) {
                    super.onPostExecute(coverPathRemote);
                    try {
                        hideLoadingDialog();
                        if (coverPathRemote == null || coverPathRemote.trim().length() == 0) {
                            ToastUtils.show(R.string.zad__mess_upload_image_error);
                            return;
                        }
                        if (coverPathRemote != null && coverPathRemote.trim().length() != 0) {
                            adEntity.ad.settings.image.landscapeCoverUrl = coverPathRemote;
                        }
                        if (logoPath == null || logoPath.trim().length() == 0) {
                            //No logo
                            EventBus.getDefault().post(new TypedValue(6007));
                        } else {
                            //Now it must upload logo
                            uploadLogo();
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Last link: uploads the cropped logo, stores it as logoUrl and posts 6007. A blank logoPath
     * or a failed upload ends with a toast and no event.
     */
    private void uploadLogo() {
        if (logoPath == null || logoPath.trim().length() == 0) {
            ToastUtils.show(R.string.zad__mess_select_logo);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String logoPathRemote = null;
                    try {
                        logoPathRemote = AdDataManager.getInstance().uploadImage(logoPath);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }
                    return logoPathRemote;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog(getString(R.string.zad__mess_uploading_logo));
                    Logger.info(TAG, "[Uploading logo] " + logoPath);
                }

                @Override
                protected void onPostExecute(String logoPathRemote) {
                    super.onPostExecute(logoPathRemote);
                    try {
                        hideLoadingDialog();
                        if (logoPathRemote == null || logoPathRemote.trim().length() == 0) {
                            ToastUtils.show(R.string.zad__mess_upload_image_error);
                            return;
                        }
                        if (logoPathRemote != null && logoPathRemote.trim().length() != 0) {
                            adEntity.ad.settings.image.logoUrl = logoPathRemote;
                        }
                       EventBus.getDefault().post(new TypedValue(6007));
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Each unmet precondition throws an IllegalArgumentException that the catch logs at debug
     * level, so a call made before the host and the ad data are ready does nothing.
     */
    private void renderAdPreview() {
        try {
            if (!(getActivity() instanceof ComposeAdsScreen)) {
                throw new IllegalArgumentException("Parent must be Compose Ads Screen");
            }
            if (((ComposeAdsScreen) getActivity()).adType == null) {
                throw new IllegalArgumentException("AdType is null");
            }
            if (adEntity == null || adEntity.ad == null) {
                throw new IllegalArgumentException("Ad data is null");
            }
            renderPreviewHtml();
        } catch (Exception ex) {
            Logger.debug(TAG, "doRenderAdPreview " + ex.toString());
        }
    }

    /**
     * Builds an AdRequest on a pool thread, then fills it from the visible form fields in
     * onPostExecute and loads the rendered template into the web view. Each call starts a separate
     * task, so while the user types several may run at once and the web view ends up with the
     * output of the task that finishes last.
     */
    private void renderPreviewHtml() {
        new AsyncTask<Void, Void, AdRequest>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes field writes
            // from the background step visible to the post-execute step.
            private String centreCroppedCover = null;
            @Override
            protected AdRequest doInBackground(Void... voids) {
                AdRequest previewBuildEntity = null;
                try {
                    previewBuildEntity = new AdRequest();
                    String logoPathResolve;
                    if (logoPath == null || logoPath.trim().length() == 0 || logoPath.startsWith("http") || logoPath.startsWith("https")) {
                        //If has no picked logo (reused data)
                        logoPathResolve = adEntity.ad.settings.image.logoUrl;
                    } else {
                        logoPathResolve = "file:///" + logoPath;
                    }
                    previewBuildEntity.avatar = logoPathResolve;
                    AdTemplate adTemplate = AdRepository.getInstance().getAdViewTemplate(adEntity.ad.type);
                    // The cropped cover is taken from the host's coverUrl for this template; its
                    // path is handed to onPostExecute through centreCroppedCover.
                    String croppedCoverPath = AdDataManager.getInstance().cropCenterCover(((ComposeAdsScreen) getActivity()).coverUrl, adTemplate, isVideoAd);
                    centreCroppedCover = croppedCoverPath;
                    // The adNameEdit check only confirms the views are bound; the value comes from
                    // the saved ad's targetDisplayText, not from any edit box.
                    if (adNameEdit != null) {
                        previewBuildEntity.desc = adEntity.ad.settings.adInfo.targetDisplayText;
                    }
                    // Without an OA, still-blank preview fields get bundled asset images and
                    // placeholder strings.
                    if (!hasOa) {
                        if (previewBuildEntity.landCoverUrl == null || previewBuildEntity.landCoverUrl.trim().length() == 0) {
                            previewBuildEntity.landCoverUrl = "file:///android_asset/resources/zad__default_template_cover.png";
                        }
                        if (previewBuildEntity.avatar == null || previewBuildEntity.avatar.trim().length() == 0) {
                            previewBuildEntity.avatar = "file:///android_asset/resources/zad__default_template_avatar.png";
                        }
                        if (previewBuildEntity.title == null || previewBuildEntity.title.trim().length() == 0) {
                            previewBuildEntity.title = getString(R.string.zad__tv_title);
                        }
                        if (previewBuildEntity.info == null || previewBuildEntity.info.trim().length() == 0) {
                            previewBuildEntity.info = getString(R.string.zad__tv_display_link);
                        }
                    }

                } catch (Exception ex) {
                    // Any exception is logged and the partly filled request, or null if creation
                    // itself failed, goes to onPostExecute, where a null request ends in that
                    // method's catch.
                    Logger.error(TAG, "doInBackground", ex);
                }
                return previewBuildEntity;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(AdRequest adPreviewEntity) {
                super.onPostExecute(adPreviewEntity);
                try {
                    // The cropped cover becomes coverPath only when coverPath is an empty string;
                    // a null value or a path already set is kept.
                    if (centreCroppedCover != null) {
                        if (coverPath != null && coverPath.trim().length() == 0) {
                            coverPath = centreCroppedCover;
                        }
                    }
                    videoAdView.adjustAspectRatio();
                    if (isVideoAd && !coverPicked) {
                        Picasso.get().load(coverImageUri != null && coverImageUri.contains("://") ? coverImageUri : "file://" + coverImageUri)
                        .placeholder(R.drawable.zad__ic_video_cover)
                        .into(previewFrame);
                    } else {
                        Picasso.get().load("file://" + coverPath)
                        .placeholder(R.drawable.zad__ic_video_cover)
                        .into(previewFrame);
                    }
                    //Get ad Template here
                    AdTemplate adTemplate = AdRepository.getInstance().getAdViewTemplate(adEntity.ad.type);
                    // Template dimensions handed to the preview container so it can size itself
                    // before the HTML loads.
                    IntPair previewSize = new IntPair();
                    previewSize.first = adTemplate.width;
                    previewSize.second = adTemplate.height;

                    // Only visible sections feed the preview, and order matters: more info
                    // overwrites the info taken from the link, and display overwrites the title
                    // taken from the description, so when both of a pair are visible the later one
                    // wins.
                    if (linkView != null && linkEdit != null && linkView.getVisibility() == View.VISIBLE) {
                        adPreviewEntity.info = linkEdit.getText().toString().trim();
                    }

                    if (noteView != null && noteEdit != null && noteView.getVisibility() == View.VISIBLE) {
                        adPreviewEntity.subtitle = noteEdit.getText().toString().trim();
                    }
                    if (moreInfoView != null && moreInfoEdit != null && moreInfoView.getVisibility() == View.VISIBLE) {
                        adPreviewEntity.info = moreInfoEdit.getText().toString().trim();
                    }
                    if (descView != null && descEdit != null && descView.getVisibility() == View.VISIBLE) {
                        adPreviewEntity.title = descEdit.getText().toString().trim();
                    }

                    if (displayView != null && displayEdit != null && displayView.getVisibility() == View.VISIBLE) {
                        adPreviewEntity.title = displayEdit.getText().toString().trim();
                    }

                    adPreviewEntity.templatePath = adTemplate.template;

                    // With the button-type section visible, its picker text is the label;
                    // otherwise the saved action id is matched against cta.items, and if several
                    // items share that id the last match wins.
                    if (buttonTypePicker != null && buttonTypeView != null && buttonTypeView.getVisibility() == View.VISIBLE) {
                        adPreviewEntity.cta = buttonTypePicker.getText();
                    } else {
                        int currentCtaId = adEntity.ad.settings.adInfo.action;
                        if (buildConfig == null
                                || buildConfig.cta == null
                                || buildConfig.cta.items == null
                                || buildConfig.cta.items.size() == 0) {
                            Logger.debug(TAG, "AdCta null");
                        } else {
                            for (LimitKindItem buttonConfig : buildConfig.cta.items) {
                                if (buttonConfig.id == currentCtaId) {
                                    adPreviewEntity.cta = buttonConfig.name;
                                }
                            }
                        }
                    }
                    // Empty-but-non-null info and title become placeholder strings; null values
                    // are passed on unchanged.
                    if (adPreviewEntity.info != null && adPreviewEntity.info.trim().length() == 0) {
                        adPreviewEntity.info = getString(R.string.zad__tv_more_info_1);
                    }
                    if (adPreviewEntity.title != null && adPreviewEntity.title.trim().length() == 0) {
                        adPreviewEntity.title = getString(R.string.zad__tv_desc_1);
                    }
                    String html = AdTemplateRenderer.getInstance().buildTemplate(adPreviewEntity);
                    // Only a complete template carries the end marker
                    if (html != null && html.trim().length() != 0 && html.contains("zaloads-end")) {
                        // The container is resized only when the HTML passed the check above;
                        // otherwise the previous preview stays.
                        adPreview.setVideoAd(previewSize);
                        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                } catch (Exception ex) {
                    Logger.exception(TAG, ex);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Used after onPrepared has sought to a saved position: each tick requests PLAY and the
     * finish, about 200 ms later, requests PAUSE, leaving the player stopped near that position
     * with the play icon shown.
     */
    private void flashPlayFrame() {
        new CountDownTimer(200, 100) {
            @Override
            public void onTick(long l) {
                updatePlayState(VideoState.PLAY);
            }

            @Override
            public void onFinish() {
                updatePlayState(VideoState.PAUSE);
            }
        }.start();
    }

    private boolean validateVideoFile() {
        try {
            if (videoUri == null || videoUri.trim().length() == 0) {
                ToastUtils.show(R.string.zad__mess_select_video);
                return false;
            }
            if (videoUri.startsWith("content://")) {
                Uri uri = Uri.parse(videoUri);
                videoPath = FileUtils.getFilePathFromUri(getActivity(), uri);
            }
            File videoFile = new File(videoPath);
            // File.length returns 0 for a missing or unreadable file as well as an empty one, so
            // all three clear videoPath and fail here.
            if (videoFile.length() == 0) {
                videoPath = "";
                ToastUtils.show(R.string.zad__mess_video_invalid);
                return false;
            }

            FieldSettings videoSettings = buildConfig.video;
            if (videoSettings == null
                    || mediaPlayer == null) {
                ToastUtils.show(R.string.zad__mess_unknown_error);
                return false;
            }
            videoDuration = mediaPlayer.getDuration();
            // Duration in ms is compared in whole seconds after integer division: with a limit of
            // 60, 60 999 ms passes as 60 while 61 000 ms fails as 61. A zero duration fails too.
            if (videoDuration == 0
                    || ((videoDuration / 1000) > videoSettings.limit)) {
                //Gioi han thoi gian video
                String message = String.format(getString(R.string.zad__mess_video_validation_3), videoSettings.limit);
                ToastUtils.showText(message);
                return false;
            }
            // Size is compared in KB, e.g. a 5 242 880-byte file is 5120 KB and fails against a
            // max of 5000. The messages show min as stored and max divided by 1024.
            long fileSize = videoFile.length();
            float fileSizeKb = fileSize;
            fileSizeKb /= 1024f;
            float fileSizeMb = fileSizeKb / 1024f;
            Logger.debug(TAG, "====================== " + fileSizeMb + "MB,  " + videoFile.getAbsolutePath());
            if (fileSizeKb < videoSettings.min || fileSizeKb > videoSettings.max) {
                String message = "";
                if (videoSettings.min > 0) {
                    message = String.format(getString(R.string.zad__mess_video_validation_1),
                            String.valueOf(videoSettings.min), String.valueOf((videoSettings.max / 1024)));
                } else {
                    message = String.format(getString(R.string.zad__mess_video_validation_2),
                            String.valueOf((videoSettings.max / 1024)));
                }
                ToastUtils.showText(message);
                return false;
            }
            return true;
        } catch (Exception ex) {
            Logger.exception(TAG, ex);
        }
        return false;
    }

    /* Setup video player listeners */
    private void setupVideoPlayerListeners() {
        // Called from setListeners before anything else is wired; a failure is only printed,
        // leaving the player without callbacks.
        try {
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Kept for validateVideoFile, which reads the duration from this player.
                    mediaPlayer = mp;
                    if (validateVideoFile()) {
                        Logger.debug(TAG, "R Media pos " + playPosition + " " + paused);
                        // After onPause set paused, a re-prepare stops here and leaves the UI
                        // unchanged until the user taps.
                        if (paused) {
                            return;
                        }
                        totalTimeText.setText(DateUtils.formatDuration(mp.getDuration()));
                        // A saved position is restored by seeking there and briefly playing
                        // through flashPlayFrame; a fresh video, whose position is 0, waits in
                        // READY_TO_PLAY.
                        if (playPosition > 0) {
                            videoPlayer.seekTo(playPosition);
                            flashPlayFrame();
                        } else {
                            updatePlayState(VideoState.READY_TO_PLAY);
                        }
                    } else {
                        videoUri = "";
                        videoPath = "";
                        updatePlayState(VideoState.PLAY_FAILED);
                    }
                }
            });
            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Counts as success only when playback got within 1000 ms of the end: with a
                    // 30 000 ms video, playPosition 29 100 succeeds, while 28 900 or 0 leads to
                    // PLAY_FAILED, which clears the chosen video.
                    if (mp != null && playPosition > 0 && playPosition + 1000 >= mp.getDuration()) {
                        updatePlayState(VideoState.PLAY_SUCCESS);
                    } else {
                        Logger.debug(TAG, "NO success" + playPosition + " | " + mp.getDuration());
                        updatePlayState(VideoState.PLAY_FAILED);
                    }
                }
            });
            videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.debug(TAG, "Error code: " + what);
                    // Shows the invalid-video toast and stops the progress timer; the return value
                    // hands the error on as not handled.
                    ToastUtils.show(R.string.zad__mess_video_invalid);
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Entry point for event 7008 and fillAdData. For the "zads_video" tag, each limitKinds map
     * holding a non-empty list for the given id replaces the adapter items and picks the saved
     * action in edit mode, or else the first entry, then updates the phone section and preview;
     * when several maps match, the last one's choice stays. Other tags only make the two sections
     * visible.
     */
    public void updateButtonType(int buttonTypeId) {
        try {
            if (adapter == null || buildConfig == null || buildConfig.cta == null) {
                Logger.debug(TAG, "Button type data is not ready");
                return;
            }
            if (buildConfig.cta.enabled) {
                buttonTypeView.setVisibility(View.VISIBLE);
                phoneSupportView.setVisibility(View.VISIBLE);
                // A null selector or tag throws here; the catch only logs it, after both sections
                // were already made visible.
                switch (campaignSelector.tag) {
                    case "zads_video":
                        if (buildConfig.cta.kindItems != null && buildConfig.cta.kindItems.limitKinds != null && buttonTypePicker != null) {
                            for (int i = 0; i < buildConfig.cta.kindItems.limitKinds.size(); ++i) {
                                ArrayList<LimitKindItem> buttonConfig = buildConfig.cta.kindItems.limitKinds.get(i).get(buttonTypeId);
                                if (buttonConfig == null || buttonConfig.size() == 0) {
                                    continue;
                                }
                                adapter.setItems(buttonConfig);
                                int firstId = 0;
                                LimitKindItem item;
                                if (isVideoAd && !ctaPreset) {
                                    // Keep the button type already saved on the ad
                                    item = adapter.getItemById(adEntity.ad.settings.adInfo.action);
                                } else {
                                    item = buttonConfig.get(0);
                                }
                                buttonTypePicker.setText(item.name);
                                firstId = item.id;
                                ctaTypeId = firstId;
                                if (buildConfig != null && buildConfig.phone != null && buildConfig.phone.depend != null && buildConfig.phone.depend.ctaMap != null) {
                                    if (buildConfig.phone.depend.ctaMap.get(ctaTypeId)) {
                                        phoneSupportView.setVisibility(View.VISIBLE);
                                    } else {
                                        phoneSupportView.setVisibility(View.GONE);
                                    }
                                }
                                renderAdPreview();
                            }
                        }
                        break;

                    default:
                        break;
                }
            } else {
                buttonTypeView.setVisibility(View.GONE);
                phoneSupportView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "doUpdateAdButtonType", ex);
        }
    }
    /**
     * Takes adDetail from the host, fills the form and renders the preview, then puts the account
     * phone into the phone field; the phone is filled even when adDetail was null and the error
     * toast was shown.
     */
    public void loadAdData(boolean selectFirstButtonType) {
        try {
            if (getActivity() instanceof ComposeAdsScreen) {
                adEntity = ((ComposeAdsScreen) getActivity()).adDetail;
                if (adEntity == null) {
                    ToastUtils.show(R.string.zad__mess_unknown_error);
                } else {
                    fillAdData(selectFirstButtonType);
                    renderAdPreview();
                }
                adInfo = ((ComposeAdsScreen) getActivity()).userInfo;
                if (adInfo != null) {
                    phoneEdit.setText(adInfo.getPhone());
                }
            }
        } catch (Exception ex) {
            Logger.exception(TAG, ex);
        }
    }
    /**
     * Validates in a fixed order and stops at the first failure with a toast: media presence (new
     * ads only), the name, each visible section, the button type, then the video file. Values for
     * phone, note, link and display are written into adEntity as each passes, so they stay written
     * if a later check fails. Name, description, short description and action are written only
     * once everything passes, and then the upload chain starts.
     */
    public void submitAd() {
        try {
            if (adNameEdit == null
                    || descEdit == null
                    || moreInfoEdit == null
                    || noteEdit == null) {
                ToastUtils.show(R.string.zad__mess_unknown_error);
                return;
            }
            if (isVideoAd) {
                // Media is not required when editing an existing ad
                if (hasOa) {
                }
            } else {
                if (videoPath == null || videoPath.trim().length() == 0) {
                    ToastUtils.show(R.string.zad__mess_select_video);
                    return;
                }
                if (coverImageUri == null || coverImageUri.trim().length() == 0) {
                    ToastUtils.show(R.string.zad__mess_select_cover);
                    return;
                }

                if (!hasOa) {
                    if (logoUri == null || logoUri.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_select_logo);
                        return;
                    }
                }
            }

            String adName = adNameEdit.getText().toString().trim();
            InputTextBuildEntity input_ad_name = buildConfig.title;
            // A too-short name gets the min-and-max message, a too-long one the max-only message,
            // e.g. with min 5 and max 50, "abc" and a 60-character name get different texts.
            if (adName.length() < input_ad_name.min || adName.length() > input_ad_name.max) {
                String mess = adName.trim().length() < input_ad_name.min ? String.format(getString(R.string.zad__mess_ad_name_invalid), input_ad_name.min, input_ad_name.max) : String.format(getString(R.string.zad__mess_ad_name_invalid_1), input_ad_name.max);
                ToastUtils.showText(mess);
                return;
            }
            // A name that the configured pattern fully matches is rejected, so the pattern works
            // as a list of what is not allowed; it is applied even to an empty name.
            Pattern patternAdName = Pattern.compile(input_ad_name.regular);
            if (patternAdName.matcher(adName).matches()) {
                ToastUtils.showText(String.format(getString(R.string.zad__title_regex_validation_format), input_ad_name.regular));
                return;
            }
            // The phone is checked only while its section is visible; a failing value also clears
            // supportPhone before returning.
            if (phoneSupportView != null && phoneSupportView.getVisibility() == View.VISIBLE) {
                String phone = phoneEdit.getText().toString().trim();
                PhoneConfig input_phone = buildConfig.phone;
                if (phone.length() < input_phone.min || phone.length() > input_phone.max) {
                    String mess = phone.trim().length() < input_phone.min ? String.format(getString(R.string.zad__phone_validation_error), input_phone.min, input_phone.max) : String.format(getString(R.string.zad__phone_validation_error_1), input_phone.max);
                    ToastUtils.showText(mess);
                    adEntity.ad.settings.adInfo.supportPhone = "";
                    return;
                } else {
                    adEntity.ad.settings.adInfo.supportPhone = phone;
                }
            }
            if (noteView != null && noteView.getVisibility() == View.VISIBLE) {
                String note = noteEdit.getText().toString().trim();
                InputTextBuildEntity input_note = buildConfig.note;
                if (note.length() < input_note.min || note.length() > input_note.max) {
                    String mess = note.length() < input_note.min ? String.format(getString(R.string.zad__mess_ad_note_invalid), input_note.min, input_note.max) : String.format(getString(R.string.zad__mess_ad_note_invalid_1), input_note.max);
                    ToastUtils.showText(mess);
                    return;
                }
                Pattern patternAdNote = Pattern.compile(input_note.regular);
                if (patternAdNote.matcher(note).matches()) {
                    ToastUtils.showText(String.format(getString(R.string.zad__title_regex_validation_format), input_note.regular));
                    return;
                }
                adEntity.ad.settings.adInfo.caption = note;
            }

            // Description and more info default to empty strings when their sections are hidden,
            // and those empty values still overwrite the saved description and short description
            // once submission passes.
            String desc = "";
            if (descView != null && descView.getVisibility() == View.VISIBLE) {
                desc = descEdit.getText().toString().trim();
                InputTextBuildEntity input_short_desc = buildConfig.desc;
                if (desc.length() < input_short_desc.min || desc.length() > input_short_desc.max) {
                    String mess = desc.length() < input_short_desc.min ? String.format(getString(R.string.zad__mess_ad_desc_invalid), input_short_desc.min, input_short_desc.max) : String.format(getString(R.string.zad__mess_ad_desc_invalid_1), input_short_desc.max);
                    ToastUtils.showText(mess);

                    return;
                }
                Pattern patternAdDesc = Pattern.compile(input_short_desc.regular);
                if (patternAdDesc.matcher(desc).matches()) {
                    ToastUtils.showText(String.format(getString(R.string.zad__title_regex_validation_format), input_short_desc.regular));
                    return;
                }
            }


            String moreInfo = "";
            if (moreInfoView != null && moreInfoView.getVisibility() == View.VISIBLE) {
                moreInfo = moreInfoEdit.getText().toString().trim();
                InputTextBuildEntity input_more_info = buildConfig.info;
                if (moreInfo.length() < input_more_info.min || moreInfo.length() > input_more_info.max) {
                    String mess = moreInfo.trim().length() < input_more_info.min ? String.format(getString(R.string.zad__mess_ad_more_info_invalid), input_more_info.min, input_more_info.max) : String.format(getString(R.string.zad__mess_ad_more_info_invalid_1), input_more_info.max);
                    ToastUtils.showText(mess);
                    return;
                }
                Pattern moreInfoPattern = Pattern.compile(input_more_info.regular);
                // For more info, link and display the pattern is applied only to non-empty text,
                // unlike name, note and description.
                if (moreInfo != null && moreInfo.length() != 0) {
                    if (moreInfoPattern.matcher(moreInfo).matches()) {
                        ToastUtils.showText(String.format(getString(R.string.zad__more_info_regex_validation_format), input_more_info.regular));
                        return;
                    }
                }
            }


            if (linkView != null && linkEdit != null && linkView.getVisibility() == View.VISIBLE) {
                String link = linkEdit.getText().toString().trim();
                InputTextBuildEntity input_link = buildConfig.link;
                if (link.length() < input_link.min || link.length() > input_link.max) {
                    String mess = link.trim().length() < input_link.min ? String.format(getString(R.string.zad__hint_input_link_content), input_link.min, input_link.max) : String.format(getString(R.string.zad__hint_input_link_content_1), input_link.max);
                    ToastUtils.showText(mess);
                    return;
                }
                Pattern linkPattern = Pattern.compile(input_link.regular);
                if (link != null && link.length() != 0) {
                    if (linkPattern.matcher(link).matches()) {
                        ToastUtils.showText(String.format(getString(R.string.zad__link_regex_validation_format), input_link.regular));
                        return;
                    }
                }
                adEntity.ad.settings.adInfo.targetUrl = link;
            }
            if (displayView != null && displayEdit != null && displayView.getVisibility() == View.VISIBLE) {
                String display = displayEdit.getText().toString().trim();
                InputTextBuildEntity input_display = buildConfig.display;
                if (display.length() < input_display.min || display.length() > input_display.max) {
                    String mess = display.trim().length() < input_display.min ? String.format(getString(R.string.zad__hint_input_display_content), input_display.min, input_display.max) : String.format(getString(R.string.zad__hint_input_display_content_1), input_display.max);
                    ToastUtils.showText(mess);
                    return;
                }
                Pattern displayPattern = Pattern.compile(input_display.regular);
                if (display != null && display.length() != 0) {
                    if (displayPattern.matcher(display).matches()) {
                        ToastUtils.showText(String.format(getString(R.string.zad__link_regex_validation_format), input_display.regular));
                        return;
                    }
                }
                adEntity.ad.settings.adInfo.targetDisplayText = display;
            }


            if (ctaTypeId == -1) {
                ToastUtils.show(R.string.zad__mess_unknown_error);
                return;
            }
            // Runs in edit mode too, so an existing video must have been prepared by the player
            // first; otherwise it fails with the unknown-error toast.
            if (!validateVideoFile()) {
                return;
            }
            adEntity.ad.adName = adName;
            adEntity.ad.settings.adInfo.description = desc;
            adEntity.ad.settings.adInfo.shortDescription = moreInfo;
            adEntity.ad.settings.adInfo.action = ctaTypeId;
            if (videoUri == null || videoUri.trim().length() == 0
                    || !videoUri.startsWith("content://")) {
                if (coverPath == null || coverPath.trim().length() == 0 || !coverPicked) {

                    //no new cover
                    if (logoPath == null || logoPath.trim().length() == 0) {
                        //No new logo
                        EventBus.getDefault().post(new TypedValue(6007));
                    } else {
                        //Now it must upload logo
                        uploadLogo();
                    }

                } else {
                    uploadCover();
                }
            } else {
                uploadVideo();
            }
        } catch (Exception ex) {
            Logger.exception(TAG, ex);
        }
    }
    /**
     * Shows or hides each section and sets its hint and max length from buildConfig and the ad
     * template. In edit mode it first loads the host's media URLs and starts preparing the video,
     * which leads to onPrepared. It returns without touching sections when buildConfig, adEntity
     * or the template is missing.
     */
    public void updateViews() {
        try {

            if (getActivity() instanceof ComposeAdsScreen) {
                buildConfig = ((ComposeAdsScreen) getActivity()).buildInfo;
                adEntity = ((ComposeAdsScreen) getActivity()).adDetail;
                isVideoAd = ((ComposeAdsScreen) getActivity()).editMode;
                //Loading Ad data in edit mode
                if (isVideoAd) {
                    videoUri = ((ComposeAdsScreen) getActivity()).videoUrl;
                    videoPath = videoUri;
                    coverImageUri = ((ComposeAdsScreen) getActivity()).coverUrl;
                    logoUri = ((ComposeAdsScreen) getActivity()).logoUrl;
                    Logger.debug(TAG, "Video path " + videoPath);
                    videoPlayer.setVideoPath(videoPath);
                }
            }
            if (buildConfig == null || adEntity == null) {
                // There is no data, can not do anything
                return;
            }
            AdTemplate adTemplate = AdRepository.getInstance().getAdViewTemplate(adEntity.ad.type);
            if (adTemplate == null) {
                Logger.debug(TAG, "Ad View null");
                return;
            }
            if (buildConfig.title != null && adNameDesc != null) {
                if (buildConfig.title.visible) {
                    // A positive min selects the min-and-max hint, otherwise the max-only hint,
                    // e.g. min 0 and max 40 shows only the 40 limit.
                    String description = buildConfig.title.min > 0 ? String.format(getString(R.string.zad__mess_ad_name_invalid),
                            buildConfig.title.min,
                            buildConfig.title.max) : String.format(getString(R.string.zad__mess_ad_name_invalid_1),
                            buildConfig.title.max);
                    adNameDesc.setText(description);
                    adNameEdit.setMaxLength(buildConfig.title.max);
                }
            }
            if (buildConfig.link != null && linkDesc != null && buildConfig.link.visible) {
                String description = buildConfig.link.min > 0 ? String.format(getString(R.string.zad__hint_input_link_content),
                        buildConfig.link.min,
                        buildConfig.link.max) : String.format(getString(R.string.zad__hint_input_link_content_1),
                        buildConfig.link.max);
                linkDesc.setText(description);
                linkView.setVisibility(View.VISIBLE);
                linkEdit.setMaxLength(buildConfig.link.max);
                linkEdit.setText(adEntity.ad.settings.adInfo.targetUrl);
            } else {
                linkView.setVisibility(View.GONE);
            }
            // The phone hint is set whenever a phone config exists; whether the section shows is
            // decided by updateButtonType and the list listener.
            if (buildConfig.phone != null && phoneDesc != null) {
                String description = buildConfig.phone.min > 0 ? String.format(getString(R.string.zad__phone_validation_error),
                        buildConfig.phone.min,
                        buildConfig.phone.max) : String.format(getString(R.string.zad__phone_validation_error_1),
                        buildConfig.phone.max);
                phoneDesc.setText(description);
                phoneEdit.setMaxLength(buildConfig.phone.max);
            }
            if (buildConfig.note != null && noteDesc != null && buildConfig.note.visible) {
                noteView.setVisibility(View.VISIBLE);
                String description = buildConfig.note.min > 0 ? String.format(getString(R.string.zad__mess_ad_note_invalid),
                        buildConfig.note.min,
                        buildConfig.note.max) : String.format(getString(R.string.zad__mess_ad_note_invalid_1),
                        buildConfig.note.max);
                noteDesc.setText(description);
                noteEdit.setMaxLength(buildConfig.note.max);
            } else {
                noteView.setVisibility(View.GONE);
            }
            if (buildConfig.desc != null && descInfo != null && buildConfig.desc.visible) {
                descView.setVisibility(View.VISIBLE);
                String description = buildConfig.desc.min > 0 ? String.format(getString(R.string.zad__mess_ad_desc_invalid),
                        buildConfig.desc.min,
                        buildConfig.desc.max) : String.format(getString(R.string.zad__mess_ad_desc_invalid_1),
                        buildConfig.desc.max);
                descInfo.setText(description);
                descEdit.setMaxLength(buildConfig.desc.max);
            } else {
                descView.setVisibility(View.GONE);
            }
            if (buildConfig.info != null && moreInfoDesc != null && buildConfig.info.visible) {
                moreInfoView.setVisibility(View.VISIBLE);
                String description = buildConfig.info.min > 0 ? String.format(getString(R.string.zad__mess_ad_more_info_invalid),
                        buildConfig.info.min,
                        buildConfig.info.max) : String.format(getString(R.string.zad__mess_ad_more_info_invalid_1),
                        buildConfig.info.max);
                moreInfoDesc.setText(description);
                moreInfoEdit.setMaxLength(buildConfig.info.max);
            } else {
                moreInfoView.setVisibility(View.GONE);
            }

            if (buildConfig.display != null && displayDesc != null && buildConfig.display.visible) {
                String description = buildConfig.display.min > 0 ? String.format(getString(R.string.zad__hint_input_display_content),
                        buildConfig.display.min,
                        buildConfig.display.max) : String.format(getString(R.string.zad__hint_input_display_content_1),
                        buildConfig.display.max);
                displayDesc.setText(description);
                displayView.setVisibility(View.VISIBLE);
                displayEdit.setText(adEntity.ad.settings.adInfo.targetDisplayText);
                displayEdit.setMaxLength(buildConfig.display.max);
            } else {
                displayView.setVisibility(View.GONE);

            }


            // The cover and icon hints show the template's maxSize divided by 1000 along with its
            // width and height.
            if (buildConfig.cover != null && buildConfig.cover.enabled) {
                String waitTime = String.format(getString(R.string.zad__mess_pick_image_info_1),
                        adTemplate.cover.maxSize / 1000,
                        adTemplate.cover.width,
                        adTemplate.cover.height);
                coverDesc.setText(waitTime);
            }
            if (buildConfig.icon != null && buildConfig.icon.enabled) {
                selectIconView.setVisibility(View.VISIBLE);
                String iconSize = String.format(getString(R.string.zad__mess_pick_image_info_1),
                        adTemplate.icon.maxSize / 1000,
                        adTemplate.icon.width,
                        adTemplate.icon.height);
                iconDesc.setText(iconSize);
            } else {
                selectIconView.setVisibility(View.GONE);
            }
            if (buildConfig != null && buildConfig.video != null) {
                FieldSettings videoSetting = buildConfig.video;
                // The video hint upper-cases the format name, divides max by 1000, adds the
                // duration limit and is rendered as HTML.
                String videoSetting2 = String.format(getString(R.string.zad__mess_pick_video_info),
                        videoSetting.format.toUpperCase(),
                        String.valueOf((videoSetting.max / 1000)),
                        String.valueOf(videoSetting.limit));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoDesc.setText(Html.fromHtml(videoSetting2, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    videoDesc.setText(Html.fromHtml(videoSetting2));
                }

            }
        } catch (Exception ex) {
            Logger.error(TAG, "doUpdateView", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Picking a cover or logo stores its URI and opens the crop
        // screen; crop results (1005 cover, 1008 logo) return a file path in the IMAGE_URI extra.
        // Request 1011 carries a picked video, which is handed to the player so onPrepared can
        // validate it.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 1003) {
                    //Crop picked image
                    Intent intent = new Intent(getActivity(), CropImageScreen.class);
                    intent.putExtra("IMAGE_URI", data.getData().toString());
                    getActivity().startActivityForResult(intent, 1005);
                } else if (requestCode == 1004) {
                    if (data != null
                            && data.getData() != null
                            && data.getData().toString().trim().length() != 0) {
                        coverImageUri = data.getData().toString();
                    }
                    //Crop picked image
                    Intent intent = new Intent(getActivity(), CropImageScreen.class);
                    intent.putExtra("IMAGE_URI", data.getData().toString());
                    intent.putExtra("CROP_COVER", true);
                    getActivity().startActivityForResult(intent, 1005);
                } else if (requestCode == 1005) {
                    //Update preview here
                    coverPath = data.getStringExtra("IMAGE_URI");
                    // Marks the cover as new, so it is uploaded on submit and the preview frame
                    // switches to coverPath. Unlike the logo branch, the HTML preview is not
                    // re-rendered here.
                    coverPicked = true;
                    Picasso.get().load("file://" + coverPath).into(previewFrame);
                } else if (requestCode == 1008) {
                    logoPath = data.getStringExtra("IMAGE_URI");
                    updateEditButtons();
                    renderAdPreview();
                } else if (requestCode == 1007) {
                    if (data != null
                            && data.getData() != null
                            && data.getData().toString().trim().length() != 0) {
                        logoUri = data.getData().toString();
                    }
                    Intent intent = new Intent(getActivity(), CropImageScreen.class);
                    intent.putExtra("IMAGE_URI", data.getData().toString());
                    intent.putExtra("CROP_COVER", false);
                    getActivity().startActivityForResult(intent, 1008);
                } else if (requestCode == 1011) {
                    String videoUriRetrieved = data.getDataString();
                    if (videoUriRetrieved == null || videoUriRetrieved.trim().length() == 0) {
                        return;
                    }
                    videoUri = videoUriRetrieved;
                    if (videoUri.startsWith("content://")) {
                        Uri uri = Uri.parse(videoUri);
                        videoPath = FileUtils.getFilePathFromUri(getActivity(), uri);
                    }
                    // Resetting the position and paused flag makes onPrepared treat the new video
                    // as fresh and stop in READY_TO_PLAY.
                    playPosition = 0;
                    paused = false;
                    // Display size comes from the preview's measured size, which is 0 before that
                    // view has been laid out.
                    videoPlayer.setDisplaySize(adPreview.getMeasuredWidth(), adPreview.getMeasuredHeight());
                    videoPlayer.setVideoPath(videoPath);
                }
            } catch (Exception ex) {
                Logger.debug(TAG, ex.toString());
            }
        }
    }

    /**
     * Codes: 7007 sets up the views and then loads data with the first button-type group, an order
     * needed because updateViews supplies buildConfig, adEntity and isVideoAd; 7008 switches group
     * using an Integer value; 6006 submits; 7000 sets hasOa from a Boolean. Other codes, including
     * 6007 posted by this class, are ignored, and a value of the wrong type throws
     * ClassCastException, which is logged.
     */
    @Subscribe
    public void onMessageEvent(TypedValue typedValue) {
        try {
            int requestCode = typedValue.code;
            switch (requestCode) {
                case 7007:
                    updateViews();
                    loadAdData(true);
                    break;
                case 7008:
                    updateButtonType((Integer) typedValue.value);
                    break;
                case 6006:
                    submitAd();
                    break;
                case 7000:
                    hasOa = (boolean) typedValue.value;
                    break;
            }
        } catch (Exception ex) {
            Logger.info(TAG, ex.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        // Set before pausing so a later prepare or progress tick sees it even when nothing was
        // playing.
        paused = true;
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            updatePlayState(VideoState.PAUSE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant only shows a toast; the picker is not reopened, so the user has to tap the
        // upload button again. A denial shows the deny toast.
        if (requestCode == 5002) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                ToastUtils.show(R.string.zad__mess_allow_permission_read_external_storage);
            } else {
                ToastUtils.show(R.string.zad__mess_deny_permission_read_external_storage);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        try {
            // paused is cleared only for a loaded video with a saved position, and playback is not
            // restarted; otherwise paused stays true and the next onPrepared returns early.
            if (paused && videoPlayer != null) {
                if (videoUri != null && videoUri.trim().length() != 0 && videoPath != null && videoPath.trim().length() != 0
                        && playPosition > 0) {
                    paused = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
