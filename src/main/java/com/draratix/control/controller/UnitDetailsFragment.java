/*
 * Shows one unit's details and controls and keeps them in step with updates that arrive through an
 * observer. onCreate reads the unit id and user flags and builds the observer. onResume registers
 * the observer and requests fresh details, and onPause unregisters it. Each successful details
 * response replaces mUnit and calls updateUI, which redraws every widget from mUnit and decides
 * the stream button state from the unit status, the selected channel and the two ignore counters.
 * User actions send requests through ResourcesManager and often change the UI before the next
 * update confirms them. A Handler on the main looper drives the bitrate graph refresh, the stream
 * button re-enable fallback and the delayed click after the metadata prompt.
 */
package com.draratix.control.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.draratix.control.R;
import com.draratix.control.controller.CustomView.CustomBatteryView;
import com.draratix.control.controller.CustomView.CustomRecordButton;
import com.draratix.control.controller.analytics.FirebaseLogging;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Channel;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitOperationalMode;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.entity.UnitStoreAndForwardQuality;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Registered as the activity's back listener in onResume, so a back press first closes an open
 * bitrate graph and only then leaves the screen.
 */
public class UnitDetailsFragment extends Fragment implements OnBackPressedListner {

    /**
     * TAG names the log lines and the stop-confirmation dialog, and TAG_DIALOG names the error and
     * metadata dialogs.
     */
    private static final String TAG = "UnitDetailsFragment";
    private static final String TAG_DIALOG = "UnitDetailsDialog";

    //ERROR codes
    private static final int CODE_NO_INTERNET = 400;
    /**
     * These codes only choose the dialog text in openCustomDialog. The observer also compares
     * CODE_NO_INTERNET directly with the response code, and it maps response code 103 to
     * CODE_BAD_UNIT.
     */
    private static final int CODE_BAD_UNIT = 401;
    private static final int CODE_OPERATION_NOT_PERMITTED = 402;

    /**
     * These are counts of updateUI calls. updateUI decrements before it checks, so a start press
     * (4) skips the button logic on the next three IDLE updates, and a stop press (5) skips it on
     * the next four recording updates.
     */
    private static final int IGNORE_UNIT_UPDATES_ON_START = 4;
    private static final int IGNORE_UNIT_UPDATES_ON_STOP = 5;
    /**
     * Matched in onActivityResult to tell the metadata prompt's result apart from other results.
     */
    private static final int METADATA_PROMPT_REQUEST_CODE=101;


    /**
     * Tint applied to the graph button while the bitrate graph is open, and cleared when it
     * closes.
     */
    private int mSelectedBtnColor;

    private ResourcesManager mResourcesManager;
    private String mUnitID;
    private Unit mUnit;
    private FirebaseLogging mFirebaseLogging;
    private EventListener mObserver;
    /**
     * When this is true, toggleReadOnly locks all controls and the stream button at the end of
     * each full updateUI.
     */
    private boolean mReadOnlyUser = false;
    /**
     * Lets the stream button stay usable during recording even when the unit reports no selected
     * channel.
     */
    private boolean mPSGUser = false;
    /**
     * Set by the observer. When it is false, toggleReadOnly disables controls just as it does for
     * a read-only user.
     */
    private boolean mIsInternetConnected = true;
    /**
     * Created in onCreate, so its runnables run on the looper of that thread. It carries the graph
     * refresh, the stream button fallback and the post-prompt click.
     */
    private Handler mHandler;
    /**
     * The most recent error dialog. It is dismissed on the next successful details response and
     * checked so that error dialogs do not stack.
     */
    private CustomDialog dialog;
    /**
     * The host activity's support fragment manager, used to add and remove the preview fragment
     * inside this fragment's preview frame.
     */
    private FragmentManager fm;
    /**
     * These status tint colors are resolved once in onCreate and shared by the selected channel
     * icon and the channel list rows.
     */
    private int mIdleColor;
    private int mBusyColor;
    private int mOfflineColor;

    private LinearLayout mProgressLayout;
    private ConstraintLayout mDelayBar;
    private ConstraintLayout mStreamingContainer;
    private TextView mStreamingContainerChannel;
    private TextView mStreamingContainerDelay;
    private TextView mStreamingContainerResolution;
    private TextView mStreamingContainerBitrate;

    private ConstraintLayout mWarningWrapper;
    private TextView mWarningTV;

    private ImageView mUnitType;
    private TextView mUnitNameField;
    private CustomBatteryView mBatteryIndicator;
    private Button  mLiveButton;
    private Button  mSFButton;
    private SeekBar mDelaySeek;
    /**
     * Two-way lookup between delay values and seek bar positions. For delays {500, 1000, 2000},
     * mDelayIndices maps 1000 to 1 and mDelayValues maps 1 to 1000.
     */
    private SparseIntArray mDelayIndices;
    private SparseIntArray mDelayValues;
    private TextView mDelayField;
    private TextView mDelayLabel;
    private TextView mSelectedChannelField;
    private ProgressBar mSelectedChannelProgress;
    private ImageView  mSelectedChannelStatus;
    private RecyclerView mChannelListView;
    private ChannelAdapter mChannelAdapter;
    private RecyclerView mStoreAndForwardQualityCapabilitiesView;
    private StoreAndForwardQualityCapabilitiesAdapter mStoreAndForwardQualityCapabilitiesAdapter;
    private TextView mResolutionField;

    private ImageButton mGraphButton;
    private ConstraintLayout mBitrateGraphContainer;
    private LineChart mBitrateGraph;
    private TextView mBitrateTotal;
    private TextView mBitrateLan;
    private TextView mBitrateModems;
    private TextView mBitrateWifi;

    private ImageButton mMetadataButton;
    /**
     * Set when the metadata prompt opens, so the click replayed after the prompt goes straight to
     * starting the stream. It is cleared when a start is sent or the prompt is cancelled.
     */
    private boolean metadataPromptShown;

    private TextView mStoreAndForwardQualityLabel;
    private TextView mStoreAndForwardQualityField;
    private TextView mBitrateLabel;
    private TextView mBitrateValue;
    private CustomRecordButton mStreamButton;
    private FrameLayout mPreviewFrameLayout;
    private PreviewFragment previewFragment;
    /**
     * Keeps the preview fragment from being added a second time while the streaming container is
     * already shown.
     */
    private boolean isPreviewFragmentAdded = false;

    /**
     * Wall-clock seconds taken when the graph is set up. Graph x values are seconds counted from
     * this point.
     */
    private long mGraphStartTime;

    /*
     * After a request to start/stop the stream, updateUI returns early for a fixed number of
     * unit updates, counted from the moment the button was pressed
     */
    private int ignoreUnitUpdatesOnStart = 0;
    /**
     * Both counters start at 0 and are decremented on every updateUI call, so between presses they
     * sink below zero. Only their > 0 checks are ever read.
     */
    private int ignoreUnitUpdatesOnStop = 0;

    /**
     * Becomes true only once the unit has reported a non-empty delay list. While the defaults are
     * in use it stays false, so real values replace them later.
     */
    private boolean isDelayViewSetup = false;
    /**
     * Guards startAutoUpdatingGraph so the self-reposting graph runnable is never queued twice.
     */
    private boolean isGraphAutoUpdating = false;

    /**
     * Takes no arguments, because onCreate reads the unit id from QueryPreferences instead.
     */
    public static UnitDetailsFragment newInstance() {
        return new UnitDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is only the initial id for the first refresh. Each successful response overwrites
        // it with the id of the unit it returned.
        mUnitID = QueryPreferences.getUnitId(getActivity());
        mResourcesManager = ResourcesManager.getInstance();

        // With no user, both flags keep their false defaults. If reading the flags throws, the
        // user is treated as read-only and not PSG, which locks the controls.
        if(mResourcesManager.getUser() != null){
            try {
                mReadOnlyUser = mResourcesManager.getUser().isReadOnly();
                mPSGUser = mResourcesManager.getUser().isPSGUser();
            }catch (Exception e){
                mReadOnlyUser = true;
                mPSGUser = false;
            }
        }

        mFirebaseLogging = FirebaseLogging.getInstance();

        mHandler = new Handler();
        mHandler.getLooper();
        // Only the callbacks this screen reacts to are overridden. The observer is live only
        // between onResume and onPause.
        mObserver = new EventAdapter(){
            @Override
            public void onUnitDetailsDataChanged(CustomResponse response) {
                // Success takes the unit from ResourcesManager, not from the response. It closes
                // any error dialog and cancels the 20 s stream button fallback, so updateUI
                // decides the button state from here on.
                if (response.isSuccess()){
                    mIsInternetConnected = true;
                    mUnit = mResourcesManager.getCurrentUnit();
                    mUnitID = mUnit.getUnitId();
                    if(dialog != null){
                        dialog.dismiss();
                    }
                    mHandler.removeCallbacks(streamButtonEnableRunnable);
                    updateUI();
                }else {
                    // Only codes 103 and CODE_NO_INTERNET open a dialog. Any other failure is only
                    // logged and the current UI stays as it is.
                    CustomLogging.logDebug("EventAdapter", "Could not fetch unit details, error code: " + response.getCode());
                    switch (response.getCode()){
                        case 103:
                            openCustomDialog(CODE_BAD_UNIT);
                            break;
                        case CODE_NO_INTERNET:
                            openCustomDialog(CODE_NO_INTERNET);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onInternetConnectionStatusUpdated(boolean status) {
                // updateUI runs first so that toggleReadOnly can lock the controls when the
                // connection is gone, and then the error dialog is shown.
                mIsInternetConnected = status;
                updateUI();
                if(!status){
                    openCustomDialog(CODE_NO_INTERNET);
                }
            }

            @Override
            public void onChannelListDataChanged(CustomResponse response) {
                // Nothing is drawn before the first unit arrives. After that, the selected channel
                // icon is redrawn from mUnit and the adapter rows are rebound.
                if (mUnit == null) return;
                setSelectedChannelStatusIcon(mUnit.getSelectedChannel());
                if(mChannelAdapter != null) {
                    mChannelAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLoginResponse(CustomResponse response){
                if(response.getCode() == 450 || response.getCode() == 461 ){
                    // the user's session is no longer valid, log out
                    FragmentActivity activity = getActivity();
                    // The forced logout happens only when the host is a SingleFragmentActivity.
                    // With any other host, these codes are ignored.
                    if (activity instanceof SingleFragmentActivity){
                        ((SingleFragmentActivity)activity).triggerUserExpiredLogout();
                    }
                }
            }

            @Override
            public void onCapabilitiesDataChanged(CustomResponse response) {
                // The capability list comes from the response object cast to Unit. The adapter may
                // already exist if updateUI created it first, and then only its list is swapped.
                if (response.isSuccess()) {
                    ArrayList<UnitStoreAndForwardQuality> capabilities = ((Unit)response.getObject()).getStoreAndForwardQualityCapabilities();
                    if(mStoreAndForwardQualityCapabilitiesAdapter == null){
                        mStoreAndForwardQualityCapabilitiesAdapter = new StoreAndForwardQualityCapabilitiesAdapter(capabilities);
                        mStoreAndForwardQualityCapabilitiesView.setAdapter(mStoreAndForwardQualityCapabilitiesAdapter);
                    }else{
                        mStoreAndForwardQualityCapabilitiesAdapter.setCapabilities(capabilities);
                    }
                    // Capabilities may arrive before or after the unit details, so the delay view
                    // setup is tried again here, and the seek bar and text are placed again from
                    // the unit, since setMax rewrites the text from the fallback position.
                    setupDelayView();
                    // A delay of 0 or less is skipped here, as it is in
                    // setOperationalModeAttributes. If the delay is missing from the map,
                    // SparseIntArray.get returns 0, so the seek bar goes to the first position.
                    if (mUnit != null && mDelayIndices != null && mUnit.getDelay() > 0) {
                        setDelayText(mUnit.getDelay());
                        mDelaySeek.setProgress(mDelayIndices.get(mUnit.getDelay()));
                    }
                }
            }

            @Override
            public void onUnitConfigurationUpdated(CustomResponse response){
                // Only a failure with code 106 is handled. liveBtnClicked and sfBtnClicked change
                // the local mode before sending the request, so flipping between LIVE and
                // STOREANDFORWARD puts back the mode shown before the refused tap.
                if( response.isSuccess() == false && response.getCode() == 106){
                    openCustomDialog(CODE_OPERATION_NOT_PERMITTED);
                    if(mUnit != null && mUnit.getOperationalMode()!= null) {
                        // Undo on UI the operational mode change
                        if (mUnit.getOperationalMode() == UnitOperationalMode.LIVE) {
                            mUnit.setOperationalMode(UnitOperationalMode.STOREANDFORWARD);
                        } else {
                            mUnit.setOperationalMode(UnitOperationalMode.LIVE);
                        }
                        //Update UI regarding operation mode
                        updateUI();
                    }
                }
            }

        };

        // Idle is shown green, busy red and offline gray in both the selected channel icon and the
        // list rows.
        mIdleColor = getResources().getColor(R.color.battery_green);
        mBusyColor = getResources().getColor(R.color.battery_red);
        mOfflineColor = getResources().getColor(R.color.light_gray);
        mSelectedBtnColor = ResourcesCompat.getColor(getResources(), R.color.mluc_light_blue, null);

        // A single preview fragment instance is reused, and setStreamingContainerVisibility adds
        // and removes it.
        previewFragment = new PreviewFragment();
        if(getActivity() != null) {
            fm = getActivity().getSupportFragmentManager();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and wires its listeners. The loading overlay stays visible until a full
        // updateUI reaches its last step.
        final View v = inflater.inflate(R.layout.fragment_unit_details, container, false);

        mUnitType = v.findViewById(R.id.unitTypeImage);

        mUnitNameField = v.findViewById(R.id.unitNameField);

        mBatteryIndicator = v.findViewById(R.id.batteryView);

        mLiveButton = v.findViewById(R.id.liveButton);
        mLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode buttons change the local mode and send the request at once. See
                // liveBtnClicked and sfBtnClicked.
                liveBtnClicked();
            }
        });
        mSFButton = v.findViewById(R.id.sfButton);
        mSFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sfBtnClicked();
            }
        });

        mSelectedChannelField = v.findViewById(R.id.channelNameField);
        mSelectedChannelField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the channel name toggles the channel list and asks for fresh channel
                // states.
                initChannelList();
            }
        });

        mSelectedChannelProgress = v.findViewById(R.id.selectedChannelProgressBar);
        mSelectedChannelStatus = v.findViewById(R.id.selectedChannelStatusView);

        mDelayField = v.findViewById(R.id.delayField);
        mDelayLabel = v.findViewById(R.id.delayLabel);

        mDelayBar = v.findViewById(R.id.delayBar);
        mDelaySeek = v.findViewById(R.id.delaySeekBar);
        mDelaySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Changes are ignored until the delay maps exist. Programmatic setProgress calls
                // also pass through here and rewrite the delay text.
                if(mDelayValues == null) return;
                int delayValue = mDelayValues.get(i);
                setDelayText(delayValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mDelayValues != null) {
                    // Only the release of a drag sends a request, so one drag sends the value at
                    // its final position rather than one request per step.
                    mResourcesManager.setUnitDelay(mDelayValues.get(seekBar.getProgress()));
                    mFirebaseLogging.logDelayChange();
                }
            }
        });

        mChannelListView = v.findViewById(R.id.channelListView);
        mChannelListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mStoreAndForwardQualityCapabilitiesView = v.findViewById(R.id.storeAndForwardQualityView);
        mStoreAndForwardQualityCapabilitiesView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mResolutionField = v.findViewById(R.id.resolutionField);

        mBitrateLabel = v.findViewById(R.id.unitDetailsBitrateLabel);
        mBitrateValue = v.findViewById(R.id.unitDetailsBitrateValue);

        mBitrateGraphContainer = v.findViewById(R.id.bitrate_graph_container);
        mBitrateGraph = v.findViewById(R.id.bitrate_graph);
        mBitrateTotal = v.findViewById(R.id.bitrate_total_value);
        mBitrateLan = v.findViewById(R.id.bitrate_lan_value);
        mBitrateModems = v.findViewById(R.id.bitrate_modem_value);
        mBitrateWifi = v.findViewById(R.id.bitrate_wifi_value);

        // Must run after mBitrateGraph is bound and before any updateGraphContainer call, which
        // finds the data sets by their labels.
        setupGraph();

        mStreamButton = v.findViewById(R.id.streamButton);

        mStreamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until the first unit details arrive.
                if (mUnit == null) return;

                // Selected means the unit is recording, so a tap here asks for confirmation before
                // stopping.
                if (mStreamButton.isSelected()){
                    CustomDialog dialog = CustomDialog.newInstance(getString(R.string.unit_details_stop_title), getString(R.string.unit_details_stop_details), true,
                            getString(R.string.yes_button), true, getString(R.string.cancel_button));
                    dialog.setCancelClickListner(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel
                        }
                    });
                    dialog.setOkClickListner(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The counter is set before the request. While the unit still reports
                            // a recording status, the next four updateUI calls then leave the
                            // button as this click set it.
                            ignoreUnitUpdatesOnStop = IGNORE_UNIT_UPDATES_ON_STOP;
                            mResourcesManager.stopUnitStream();
                            // The button shows as stopped at once. It then stays blocked until a
                            // successful response or the 20 s fallback.
                            mStreamButton.setSelected(false);
                            blockStreamButton();

                            // Analytics get "unknown" when the unit has no operational mode.
                            String operationalMode = "unknown";
                            if(mUnit.getOperationalMode() != null ){
                                operationalMode = mUnit.getOperationalMode().value;
                            }
                            mFirebaseLogging.logStopStream(operationalMode);
                        }
                    });
                    // The confirmation is only shown while the fragment is attached to a manager.
                    // Otherwise the tap does nothing.
                    if (getFragmentManager() != null){
                        dialog.show(getFragmentManager(), TAG);
                    }
                } else
                {
                    // Check if need metadata
                    if(mUnit.isMetadataPromptEnabled() && mUnit.isMetadataEnabled() && !metadataPromptShown) {
                        // Open metadata prompt and continue here via onActivityResult on choice taken
                        metadataPromptShown = true;
                        // The prompt opens instead of starting the stream. onActivityResult
                        // replays this click, and the flag set above routes that replay to the
                        // start branch.
                        Intent i = UnitMetadataActivity.newIntent(getActivity());
                        startActivityForResult(i, METADATA_PROMPT_REQUEST_CODE);
                    } else
                    {
                        // Cleared so that the next start press asks for metadata again.
                        metadataPromptShown = false;
                        // The IDLE branch of updateUI returns early on the next three calls, which
                        // keeps this selected state while the unit still reports IDLE.
                        ignoreUnitUpdatesOnStart = IGNORE_UNIT_UPDATES_ON_START;
                        mResourcesManager.startUnitStream();
                        mStreamButton.setSelected(true);
                        blockStreamButton();

                        String operationalMode = "unknown";
                        if(mUnit.getOperationalMode() != null ){
                            operationalMode = mUnit.getOperationalMode().value;
                        }
                        mFirebaseLogging.logStartStream(operationalMode);
                    }
                }
            }
        });

        mProgressLayout = v.findViewById(R.id.unitDetailsProgressBarLayout);
        // The overlay covers stale values until updateUI finishes, and onPause shows it again.
        mProgressLayout.setVisibility(View.VISIBLE);

        ImageButton interfacesBtn = v.findViewById(R.id.interfacesBtn);
        interfacesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = InterfacesListActivity.newIntent(getActivity());
                startActivity(i);
            }
        });

        mGraphButton = v.findViewById(R.id.graphBtn);
        mGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The graph button toggles the graph container. The back button can also close it.
                if (mBitrateGraphContainer.getVisibility() != View.VISIBLE) {
                    showGraphView();
                } else {
                    hideGraphView();
                }
            }
        });

        ImageButton settingsBtn = v.findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = UnitAboutActivity.newIntent(getActivity());
                startActivity(i);
            }
        });

        mMetadataButton = v.findViewById(R.id.metadataBtn);
        mMetadataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The metadata screen opens only for units that support it. Otherwise an error
                // dialog is shown when a manager is available.
                if(mUnit != null && mUnit.isMetadataSupported()) {
                    Intent i = UnitMetadataActivity.newIntent(getActivity());
                    startActivity(i);
                }else{
                    CustomDialog dialog = CustomDialog.newInstance(getString(R.string.unit_metadata_error_title), getString(R.string.unit_metadata_unsupported_version), true, getString(R.string.ok_button), false, null);
                    if(getFragmentManager() != null) {
                        dialog.show(getFragmentManager(), TAG_DIALOG);
                    }
                }
            }
        });

        mStoreAndForwardQualityLabel = v.findViewById(R.id.storeAndForwardQuality);
        mStoreAndForwardQualityField = v.findViewById(R.id.storeAndForwardQualityField);

        // Shown only while the unit is STREAMING with a selected channel. It repeats the channel,
        // delay, resolution and bitrate in one line each.
        mStreamingContainer = v.findViewById(R.id.streaming_container);
        mStreamingContainerChannel = v.findViewById(R.id.streaming_channel_value);
        mStreamingContainerDelay = v.findViewById(R.id.streaming_delay_value);
        mStreamingContainerResolution = v.findViewById(R.id.streaming_resolution_value);
        mStreamingContainerBitrate = v.findViewById(R.id.streaming_bitrate_value);
        mPreviewFrameLayout = v.findViewById(R.id.preview_frame_layout);

        mWarningWrapper = v.findViewById(R.id.warning_wrapper);
        mWarningTV = v.findViewById(R.id.warning_tv);

        return v;
    }

    private void showPreviewView() {
        setStreamingContainerVisibility(true);
    }

    private void hidePreviewView() {
        setStreamingContainerVisibility(false);
    }

    private void showGraphView() {
        // The tint marks the graph button as active while the graph is showing.
        mBitrateGraphContainer.setVisibility(View.VISIBLE);
        mGraphButton.setColorFilter(mSelectedBtnColor, PorterDuff.Mode.SRC_IN);
    }

    private void hideGraphView() {
        mBitrateGraphContainer.setVisibility(View.GONE);
        mGraphButton.clearColorFilter();
    }

    /**
     * Builds the delay maps and the seek bar range from the unit. It returns at once after real
     * delays have been used, or while the unit or its delay list is null.
     */
    private void setupDelayView(){
        if(isDelayViewSetup){
            return;
        }

        if (mUnit == null || mUnit.getSupportedDelays()==null){
            return;
        }

        int[] delays;

        // An empty list means the defaults are used without setting the flag, so the maps are
        // rebuilt on each call until the unit reports real delays.
        if (mUnit.getSupportedDelays().length != 0) {
            delays = mUnit.getSupportedDelays();
            isDelayViewSetup = true;
        } else {
            // the unit reports no supported delays, fall back to the default values
            delays = Unit.DEFAULT_DELAY_VALUES;
        }

        mDelayIndices = new SparseIntArray();
        mDelayValues = new SparseIntArray();
        // Position i of the seek bar stands for delays[i], so the seek bar follows the order in
        // which the unit lists its delays.
        for (int i = 0; i < delays.length; i++) {
            mDelayIndices.put(delays[i], i);
            mDelayValues.put(i, delays[i]);
        }
        // The range is 0 to n−1, where n is the number of distinct delays. For {500, 1000, 2000}
        // the maximum is 2.
        mDelaySeek.setMax(mDelayIndices.size() - 1);
    }

    /**
     * The show branch adds the preview fragment once. The hide branch commits a remove on every
     * call, and disablePreview calls it on every IDLE update.
     */
    private void setStreamingContainerVisibility(boolean visible) {
        if (visible) {
            mStreamingContainer.setVisibility(View.VISIBLE);
            if (!isPreviewFragmentAdded) {
                mPreviewFrameLayout.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.preview_frame_layout, previewFragment);
                fragmentTransaction.commit();
                isPreviewFragmentAdded = true;
            }
        } else {
            mStreamingContainer.setVisibility(View.GONE);
            mPreviewFrameLayout.setVisibility(View.GONE);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(previewFragment);
            fragmentTransaction.commit();
            isPreviewFragmentAdded = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CustomLogging.logDebug(TAG, "activity result with rqcode: " + requestCode + " and result(1-ok, 2-cancel): " + resultCode);
        if(requestCode == METADATA_PROMPT_REQUEST_CODE){
            // OK replays the stream button click after 200 ms. Because metadataPromptShown is
            // still true, that click takes the start branch.
            if(resultCode == UnitMetadataActivity.RESULT_CODE_OK) {
                CustomLogging.logDebug(TAG, "Starting stream on metadata prompt OK");
                // Start the stream again after a short delay
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mStreamButton.performClick();
                    }
                }, 200L);

            }else {
                // A cancelled prompt clears the flag, so the next press shows the prompt again
                // instead of starting.
                metadataPromptShown = false;
            }

        }else {
            // All other request codes go to the default Fragment handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        // On each resume the screen listens again, takes over the back button and asks for fresh
        // details. The reply reaches updateUI through the observer.
        super.onResume();
        if(mObserver != null) {
            mResourcesManager.registerObserver(mObserver);
        }
        if(getActivity() != null) {
            ((UnitDetailsActivity)getActivity()).setOnBackPressedListner(this);
        }
        startRefreshingPage();
    }

    @Override
    public void onPause() {
        // Stops the graph refresh chain and the observer. The overlay is shown again so that stale
        // data stays covered until the next update after resuming.
        super.onPause();
        stopAutoUpdatingGraph();
        mResourcesManager.unregisterObserver(mObserver);
        mProgressLayout.setVisibility(View.VISIBLE);
        if(getActivity() != null) {
            ((UnitDetailsActivity)getActivity()).setOnBackPressedListner(null);
        }
    }

    /**
     * Redraws the whole screen from mUnit. The status branches decide control locking, the
     * preview, the graph and the stream button, and early returns in them skip the read-only
     * override and hiding the overlay.
     */
    private void updateUI(){
        // Number of updates after requesting start or stop is decremented
        ignoreUnitUpdatesOnStart --;
        ignoreUnitUpdatesOnStop --;
        // The counters have already been decremented even when no unit has arrived yet.
        if(mUnit == null) return;
        // Activated is reset on each update. The branches below clear it again whenever streaming
        // cannot be toggled.
        mStreamButton.setActivated(true);

        CustomLogging.logDebug(TAG, "Updating GUI for unit details: " + mUnit);

        // Tried on every update because the delay list may arrive after the first details.
        setupDelayView();

        mUnitType.setImageDrawable(getResources().getDrawable(mUnit.getUnitStatusIcon()));

        mUnitNameField.setText(mUnit.getUnitName());

        // With no battery data the indicator shows 0 % and not charging.
        if(mUnit.getUnitBattery() != null) {
            mBatteryIndicator.setLevel(mUnit.getUnitBattery().getPercentage());
            mBatteryIndicator.setCharging(mUnit.getUnitBattery().isCharging());
        }else {
            mBatteryIndicator.setLevel(0);
            mBatteryIndicator.setCharging(false);
        }

        mLiveButton.setSelected(mUnit.getOperationalMode() == UnitOperationalMode.LIVE);
        mSFButton.setSelected(mUnit.getOperationalMode() == UnitOperationalMode.STOREANDFORWARD);

        Channel selectedChannel = mUnit.getSelectedChannel();
        if(selectedChannel != null) {
            mSelectedChannelField.setText(selectedChannel.getChannelName());
            mStreamingContainerChannel.setText(selectedChannel.getChannelName());
            setSelectedChannelStatusIcon(selectedChannel);
        }else {
            mSelectedChannelField.setText(getString(R.string.unit_details_channel_external));
            mStreamingContainerChannel.setText(getString(R.string.unit_details_channel_external));
            mSelectedChannelStatus.setVisibility(View.INVISIBLE);
            mSelectedChannelProgress.setVisibility(View.INVISIBLE);
        }

        ArrayList<Channel> channels = mUnit.getChannels();
        if(channels != null && mChannelListView.getVisibility() == View.GONE){ //only redraw if the listview is hidden
            if(mChannelAdapter == null){
                mChannelAdapter = new ChannelAdapter(channels);
                mChannelListView.setAdapter(mChannelAdapter);
            }else {
                mChannelAdapter.setChannels(channels);
            }
        }

        // The quality label is refreshed here and again in setOperationalModeAttributes for
        // store-and-forward mode.
        ArrayList<UnitStoreAndForwardQuality> capabilities = mUnit.getStoreAndForwardQualityCapabilities();
        if(mUnit.getStoreAndForwardQuality() != null){
            mStoreAndForwardQualityField.setText(mUnit.getStoreAndForwardQuality().label);
        }

        if(capabilities != null && mStoreAndForwardQualityCapabilitiesView.getVisibility() == View.GONE ){ //only redraw if the listview is hidden
            if(mStoreAndForwardQualityCapabilitiesAdapter == null){
                mStoreAndForwardQualityCapabilitiesAdapter = new StoreAndForwardQualityCapabilitiesAdapter(capabilities);
                mStoreAndForwardQualityCapabilitiesView.setAdapter(mStoreAndForwardQualityCapabilitiesAdapter);
            }else {
                mStoreAndForwardQualityCapabilitiesAdapter.setCapabilities(capabilities);
            }
        }

        // Runs before the status switch because it can enable the delay seek bar, and
        // toggleControls(false) below must be able to lock it again.
        setOperationalModeAttributes();

        // If the unit reports no video format, the resolution fields keep their previous text.
        String resolution = null;
        if(mUnit.getVideoFormat() != null) {
            resolution = mUnit.getVideoFormat();
            mResolutionField.setText(mUnit.getVideoFormat());
            mStreamingContainerResolution.setText(mUnit.getVideoFormat());
        }

        // The battery indicator is shown on every update, and only the OFFLINE branch hides it
        // again.
        mBatteryIndicator.setVisibility(View.VISIBLE);

        if(mUnit.getUnitStatus() != null) {
            switch (mUnit.getUnitStatus()) {
                // STREAMING shows the preview and then falls through to the shared recording
                // branch on purpose.
                case STREAMING:
                    if(mUnit.getSelectedChannel() != null) {
                        showPreviewView();
                    }
                case STOREANDFORWARD:
                case FORWARDING: {
                    CustomLogging.logDebug(TAG, "======================== ============= Recording");
                    // Controls are locked and the bitrate is shown for every recording status, and
                    // each such update also adds a graph point.
                    toggleControls(false);
                    toggleBitrateDisplay(true);
                    updateGraphContainer();
                    startAutoUpdatingGraph();
                    // The unit already reports recording, so any pending start skips are dropped.
                    ignoreUnitUpdatesOnStart = 0; // no need to ignore unit status here
                    // While stop skips remain, the button keeps the state the stop click gave it,
                    // and the read-only override and hiding the overlay are skipped as well.
                    if (ignoreUnitUpdatesOnStop > 0) return;
                    boolean noSelectedChannel = mUnit.getSelectedChannel() == null;
                    // Without a selected channel, only a PSG user can still stop the stream from
                    // here.
                    if (noSelectedChannel && !mPSGUser) {
                        mStreamButton.setEnabled(false);
                        mStreamButton.setSelected(false);
                        mStreamButton.setActivated(false);
                    } else {
                        mStreamButton.setEnabled(true);
                        mStreamButton.setSelected(true);
                    }
                    break;
                }
                case IDLE: {
                    CustomLogging.logDebug(TAG, "======================== ============= Idle");
                    // Clears the unit's preview URLs as well as hiding the preview.
                    disablePreview();
                    // Controls stay locked while the stream button reports a pending action.
                    toggleControls(!mStreamButton.isPending());
                    toggleBitrateDisplay(false);
                    updateGraphContainer();
                    startAutoUpdatingGraph();
                    // The unit already reports idle, so any pending stop skips are dropped.
                    ignoreUnitUpdatesOnStop = 0; // no need to ignore unit status here
                    // While start skips remain, the button keeps the selected state the start
                    // click gave it.
                    if (ignoreUnitUpdatesOnStart > 0) return;
                    if (selectedChannel != null) {
                        switch (selectedChannel.getStatus()) {
                            case IDLE: {

                                // For example, the resolution "1080p50" counts as available, but
                                // any field text containing "not" or a resolution containing
                                // "disconnected" in any case does not.
                                boolean isResolutionAvailable = !mResolutionField.getText().toString().contains("not") && (resolution == null || !resolution.toLowerCase().contains("disconnected"));
                                // For example, LIVE mode with a 500 ms delay and sub-second delay
                                // not enabled blocks streaming, while the same delay in
                                // store-and-forward mode does not.
                                boolean isSubSecondDelaySupportedButNotActive = mUnit.getOperationalMode() == UnitOperationalMode.LIVE && mUnit.getDelay() < 800 && !mUnit.isSubSecondDelayEnabled();

                                if(isResolutionAvailable && !isSubSecondDelaySupportedButNotActive) {
                                    mStreamButton.setEnabled(true);
                                    mStreamButton.setSelected(false);
                                }else {
                                    mStreamButton.setEnabled(false);
                                    mStreamButton.setSelected(false);
                                    mStreamButton.setActivated(false);
                                }

                                break;
                            }
                            // Any channel status other than IDLE makes the stream button unusable.
                            default: {
                                mStreamButton.setEnabled(false);
                                mStreamButton.setSelected(false);
                                mStreamButton.setActivated(false);
                                break;
                            }
                        }
                    }else{
                        CustomLogging.logDebug(TAG, "selected Channel is null, disabling stream button");
                        mStreamButton.setEnabled(false);
                        mStreamButton.setSelected(false);
                        mStreamButton.setActivated(false);
                    }
                    break;
                }

                case OFFLINE: {
                    // Offline hides the preview, locks the controls and hides the battery. The
                    // stream button loses only its activated state here.
                    CustomLogging.logDebug(TAG, "======================== ============= Offline");
                    hidePreviewView();
                    toggleControls(false);
                    toggleBitrateDisplay(false);
                    mBatteryIndicator.setVisibility(View.INVISIBLE);
                    mStreamButton.setActivated(false);
                    break;
                }
            }
        }
        // Applied last so that a read-only user or a lost connection overrides every button state
        // set above.
        toggleReadOnly();

        // Reached only by a full pass, so an early return leaves the overlay as it was.
        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Only called from updateUI after its null check, so mUnit is not null here.
     */
    private void disablePreview(){
        hidePreviewView();
        mUnit.setPreviewUrls(null);
    }

    /**
     * Shows the delay controls in LIVE mode and the quality controls in any other mode. With no
     * mode, nothing changes.
     */
    private void setOperationalModeAttributes(){

        if(mUnit.getOperationalMode() == null) return;

        if (mUnit.getOperationalMode().equals(UnitOperationalMode.LIVE)){
            mDelayLabel.setVisibility(View.VISIBLE);
            mDelayBar.setVisibility(View.VISIBLE);

            mStoreAndForwardQualityLabel.setVisibility(View.INVISIBLE);
            mStoreAndForwardQualityField.setVisibility(View.INVISIBLE);
            mStoreAndForwardQualityCapabilitiesView.setVisibility(View.GONE);

            int delay = mUnit.getDelay();
            // A delay of 0 or less shows "N/A" and disables the seek bar.
            if(delay > 0) {
                setDelayText(delay);
                try {
                    mDelaySeek.setProgress(mDelayIndices.get(delay));
                }catch (Exception e){
                    // This fallback runs when the delay maps do not exist yet, and it assumes
                    // whole-second steps that start at 1 s. For example, 3000 gives position 2.
                    mDelaySeek.setProgress((delay/1000)-1);
                }

                mDelaySeek.setEnabled(true);
            }else {
                String noDelay = "N/A";
                mDelayField.setText(getResources().getString(R.string.unit_details_delay_value, noDelay));
                mStreamingContainerDelay.setText(getResources().getString(R.string.unit_details_delay_value, noDelay));
                mDelaySeek.setEnabled(false);
            }

        }else{
            mDelayLabel.setVisibility(View.INVISIBLE);
            mDelayBar.setVisibility(View.INVISIBLE);
            // The sub-second warning only applies in LIVE mode, so it is hidden here.
            mWarningWrapper.setVisibility(View.GONE);

            mStoreAndForwardQualityLabel.setVisibility(View.VISIBLE);
            mStoreAndForwardQualityField.setVisibility(View.VISIBLE);


            if(mUnit.getStoreAndForwardQuality() != null){
                mStoreAndForwardQualityField.setText(mUnit.getStoreAndForwardQuality().label);
            }

            // Set again on each call outside LIVE mode. It toggles the quality list, and
            // toggleControls decides whether the field can be tapped.
            mStoreAndForwardQualityField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStoreAndForwardQualityCapabilitiesView.getVisibility()==View.VISIBLE ){
                        mStoreAndForwardQualityCapabilitiesView.setVisibility(View.GONE);
                    }else {
                        mStoreAndForwardQualityCapabilitiesView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Draws the selected channel icon from its type and tints it by status. UNKNOWN shows a
     * spinner in its place.
     */
    private void setSelectedChannelStatusIcon(Channel channel){
        if (channel == null){
            return;
        }

        CustomLogging.logDebug(TAG, "got channel status in GUI: " + channel.getStatus());

        // A failed drawable lookup is only logged, and the status tint and visibility below are
        // still applied.
        try {
            mSelectedChannelStatus.setImageDrawable(getContext().getDrawable(channel.getChannelTypeDrawable()));
        }catch (Exception e){
            CustomLogging.logDebug(TAG, "Failed to update selected Channel status drawable " + e.getLocalizedMessage());
        }
        mSelectedChannelStatus.setVisibility(View.VISIBLE);
        mSelectedChannelProgress.setVisibility(View.INVISIBLE);

        switch (channel.getStatus()){
            case IDLE:{
                mSelectedChannelStatus.setColorFilter(mIdleColor);
                break;
            }
            // BUSY and PLAYSTOREDFILE both count as busy and are tinted red.
            case BUSY:
            case PLAYSTOREDFILE: {
                mSelectedChannelStatus.setColorFilter(mBusyColor);
                break;
            }
            case OFFLINE:{
                mSelectedChannelStatus.setColorFilter(mOfflineColor);
                break;
            }
            case UNKNOWN: {
                mSelectedChannelStatus.setVisibility(View.INVISIBLE);
                mSelectedChannelProgress.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Formats milliseconds as seconds. For example, 1500 gives "1.5" and 2500 stays "2.5", while
     * 1000, 2000 and values above 2500 lose their last two characters, so 3000 gives "3".
     */
    private void setDelayText(int delayMillis){
        String decimal = String.valueOf( ((float)(delayMillis))/1000);
        if (delayMillis > 2500 || delayMillis == 2000 || delayMillis == 1000 ) {
            decimal = decimal.substring(0, decimal.length()-2);
        }
        mDelayField.setText(getResources().getString(R.string.unit_details_delay_value, decimal));
        mStreamingContainerDelay.setText(getResources().getString(R.string.unit_details_delay_oneline_value, decimal));
        // The sub-second warning appears only for a delay under 1000 ms while the unit is IDLE.
        boolean isUnitIdle = mUnit != null ? mUnit.getUnitStatus() == UnitStatus.IDLE : false;
        if (delayMillis < 1000 && isUnitIdle) {
            mWarningWrapper.setVisibility(View.VISIBLE);
            mWarningTV.setText(R.string.warning_sub_second_delay);
        } else {
            mWarningWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Locking also closes both drop-down lists. Unlocking does not open them again.
     */
    private void toggleControls(boolean enabled){
        mLiveButton.setEnabled(enabled);
        mSFButton.setEnabled(enabled);
        mDelaySeek.setEnabled(enabled);
        mSelectedChannelField.setClickable(enabled);
        mStoreAndForwardQualityField.setClickable(enabled);
        mMetadataButton.setEnabled(enabled);

        if(!enabled) {
            mChannelListView.setVisibility(View.GONE);
            mStoreAndForwardQualityCapabilitiesView.setVisibility(View.GONE);
        }
    }

    private void toggleBitrateDisplay(boolean show) {
        if (show) {
            // The bitrate is divided by 1000 before formatting, so 2500 is shown as 2.5 in the
            // string resource's format.
            double totalBitrate = (double) mUnit.getTotalBitrate() / 1000;
            mStreamingContainerBitrate.setText(getString(R.string.unit_details_bitrate_value, totalBitrate));

            // Bandwidth footer
            mBitrateLabel.setVisibility(View.VISIBLE);
            mBitrateValue.setVisibility(View.VISIBLE);
            mBitrateValue.setText(getString(R.string.unit_details_bitrate_value, totalBitrate));
        } else {
            // Bandwidth footer
            mBitrateLabel.setVisibility(View.GONE);
            mBitrateValue.setVisibility(View.GONE);
            mBitrateValue.setText("");
        }
    }

    private void toggleReadOnly(){
        // Disables controls only and never enables them. Enabling comes from the status branches
        // of updateUI or from the fallback runnable.
        if (mReadOnlyUser || !mIsInternetConnected){
            toggleControls(false);
            mStreamButton.setEnabled(false);
            mStreamButton.setActivated(false);
        }
    }

    /**
     * Builds four line sets in the order total, LAN, modem, Wi-Fi, each seeded with a point at (0,
     * 0). updateGraphContainer later finds them by label, so the labels must stay distinct.
     */
    private void setupGraph() {

        Date now = Calendar.getInstance().getTime();
        // Seconds, not milliseconds, so each x unit on the graph is one second.
        mGraphStartTime = now.getTime()/1000;

        ArrayList<Entry> totalBitrateData = new ArrayList<>();
        LineDataSet totalDataSet = new LineDataSet(totalBitrateData, getString(R.string.bitrate_graph_total_label));
        totalDataSet.addEntry(new Entry(0, 0));
        totalDataSet.setColor(getResources().getColor(R.color.graph_total));
        totalDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        totalDataSet.setDrawValues(false);
        totalDataSet.setDrawCircles(false);
        totalDataSet.setLineWidth(2.0f);

        ArrayList<Entry> lanBitrateData = new ArrayList<>();
        LineDataSet lanDataSet = new LineDataSet(lanBitrateData, getString(R.string.bitrate_graph_lan_label));
        lanDataSet.addEntry(new Entry(0, 0));
        lanDataSet.setColor(getResources().getColor(R.color.graph_lan));
        lanDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        lanDataSet.setDrawValues(false);
        lanDataSet.setDrawCircles(false);
        lanDataSet.setLineWidth(2.0f);

        ArrayList<Entry> wifiBitrateData = new ArrayList<>();
        LineDataSet wifiDataSet = new LineDataSet(wifiBitrateData, getString(R.string.bitrate_graph_wifi_label));
        wifiDataSet.addEntry(new Entry(0, 0));
        wifiDataSet.setColor(getResources().getColor(R.color.graph_wifi));
        wifiDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        wifiDataSet.setDrawValues(false);
        wifiDataSet.setDrawCircles(false);
        wifiDataSet.setLineWidth(2.0f);

        ArrayList<Entry> modemBitrateData = new ArrayList<>();
        LineDataSet modemDataSet = new LineDataSet(modemBitrateData, getString(R.string.bitrate_graph_modem_label));
        modemDataSet.addEntry(new Entry(0, 0));
        modemDataSet.setColor(getResources().getColor(R.color.graph_modem));
        modemDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        modemDataSet.setDrawValues(false);
        modemDataSet.setDrawCircles(false);
        modemDataSet.setLineWidth(2.0f);

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(totalDataSet); // add the data sets
        dataSets.add(lanDataSet); // add the data sets
        dataSets.add(modemDataSet); // add the data sets
        dataSets.add(wifiDataSet); // add the data sets

        LineData data = new LineData(dataSets);
        mBitrateGraph.setData(data);

        // right y-axis
        YAxis rightAxis = mBitrateGraph.getAxisRight();
        rightAxis.setEnabled(false);

        // UK locale with a 24-hour pattern keeps the axis labels as HH:mm:ss whatever the device
        // locale.
        final SimpleDateFormat sdf =  new SimpleDateFormat("HH:mm:ss", Locale.UK);
        XAxis xAxis = mBitrateGraph.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setGridColor(getResources().getColor(R.color.graph_label_color));
        xAxis.setTextColor(getResources().getColor(R.color.graph_label_color));
        xAxis.setDrawGridLines(true);

        // x values are seconds since the graph was set up
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // An x value of 90 is shown as the time 90 seconds after mGraphStartTime.
                Date d = new Date(1000 * ((long) value +  mGraphStartTime));
                return sdf.format(d);
            }
        });
        // This call replaces the grid color set a few lines above.
        xAxis.setGridColor(Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // y-axis label
        YAxis leftAxis = mBitrateGraph.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setTextColor(getResources().getColor(R.color.graph_label_color));
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(getResources().getColor(R.color.graph_label_color));
        // The bitrate axis always starts at zero.
        leftAxis.setAxisMinimum(0f);
        mBitrateGraph.getAxisRight().setAxisMinimum(0f);

        Legend legend = mBitrateGraph.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setTextColor(getResources().getColor(R.color.graph_label_color));
        legend.setTextSize(15f);

        legend.setForm(Legend.LegendForm.LINE);
        // Only horizontal zoom and dragging are allowed, and the y scale stays fixed.
        mBitrateGraph.setTouchEnabled(true);
        mBitrateGraph.setScaleXEnabled(true);
        mBitrateGraph.setScaleYEnabled(false);
        mBitrateGraph.setDragEnabled(true);
        mBitrateGraph.setBackgroundColor(getResources().getColor(R.color.mluc_background));
        mBitrateGraph.getDescription().setText("");
        mBitrateGraph.setDrawBorders(true);
        mBitrateGraph.setBorderColor(getResources().getColor(R.color.graph_label_color));

    }

    /**
     * Adds one point to each line at the seconds elapsed since setup, then scrolls to it and
     * refreshes the four value labels.
     */
    private void updateGraphContainer() {
        Date now = Calendar.getInstance().getTime();
        long currentTime = now.getTime()/1000;
        long secondsFromStartOfLoop = (currentTime - mGraphStartTime); // get seconds from start point
        CustomLogging.logDebug(TAG, "updateGraphContainer: time for x: " + secondsFromStartOfLoop);

        LineData data = mBitrateGraph.getData();
        // The second argument makes the label match ignore case.
        ILineDataSet totalDataSet = data.getDataSetByLabel(getString(R.string.bitrate_graph_total_label),true);
        totalDataSet.addEntry(new Entry(secondsFromStartOfLoop, (float)mUnit.getTotalBitrate() / 1000));

        ILineDataSet lanDataSet = data.getDataSetByLabel(getString(R.string.bitrate_graph_lan_label),true);
        lanDataSet.addEntry(new Entry(secondsFromStartOfLoop, (float)mUnit.getLanBitrate() / 1000));

        ILineDataSet wifiDataSet = data.getDataSetByLabel(getString(R.string.bitrate_graph_wifi_label),true);
        wifiDataSet.addEntry(new Entry(secondsFromStartOfLoop, (float)mUnit.getWiFiBitrate() / 1000));

        ILineDataSet modemDataSet = data.getDataSetByLabel(getString(R.string.bitrate_graph_modem_label),true);
        modemDataSet.addEntry(new Entry(secondsFromStartOfLoop, (float)mUnit.getModemBitrate() / 1000));

        // This works out to the larger of 60 and the entry count. For example, 40 entries give 60
        // and 150 entries give 150.
        mBitrateGraph.setMaxVisibleValueCount(Math.max(Math.max(10,mBitrateGraph.getData().getEntryCount()), 60)); //show this many points, at least 60

        // let the chart know it's data has changed
        data.notifyDataChanged();
        // Both the data and the chart must be told about the change before the new points are
        // drawn.
        mBitrateGraph.notifyDataSetChanged();

        // move to the latest entry
        mBitrateGraph.moveViewToX(secondsFromStartOfLoop);

        // The same division by 1000 is used for the graph points and the labels.
        double totalBitrate = (double) mUnit.getTotalBitrate() / 1000;
        mBitrateTotal.setText(getString(R.string.unit_details_bitrate_value, totalBitrate));

        double lanBitrate = (double) mUnit.getLanBitrate() / 1000;
        mBitrateLan.setText(getString(R.string.unit_details_bitrate_value, lanBitrate));

        double modemBitrate = (double) mUnit.getModemBitrate() / 1000;
        mBitrateModems.setText(getString(R.string.unit_details_bitrate_value, modemBitrate));

        double wifiBitrate = (double) mUnit.getWiFiBitrate() / 1000;
        mBitrateWifi.setText(getString(R.string.unit_details_bitrate_value, wifiBitrate));
    }

    /**
     * Reposts itself after each run, so points come both from these ticks and from each IDLE or
     * recording updateUI.
     */
    private final Runnable updateGraphRunnable = new Runnable() {
        @Override
        public void run() {
            updateGraphContainer();
            mHandler.postDelayed(this, ControllerConstants.REFRESH_UNIT_DETAILS_DELAY_MILLIS);
        }
    };

    private void startAutoUpdatingGraph(){
        if(isGraphAutoUpdating) return;

        // The first timed point comes one interval after the start, because updateUI has just
        // added one.
        mHandler.postDelayed(updateGraphRunnable, ControllerConstants.REFRESH_UNIT_DETAILS_DELAY_MILLIS);
        isGraphAutoUpdating = true;
    }

    private void stopAutoUpdatingGraph(){
        // Removing the pending run ends the chain, since the runnable only reposts itself from
        // inside run.
        mHandler.removeCallbacks(updateGraphRunnable);
        isGraphAutoUpdating = false;
    }

    /**
     * Changes the local mode before the request. onUnitConfigurationUpdated switches it back if
     * the server refuses with code 106.
     */
    private void liveBtnClicked(){
        if (mUnit == null) return;
        mLiveButton.setSelected(true);
        mSFButton.setSelected(false);
        mUnit.setOperationalMode(UnitOperationalMode.LIVE);
        setOperationalModeAttributes();
        mResourcesManager.setUnitOperationalMode(UnitOperationalMode.LIVE);
        mFirebaseLogging.logOperationalModeChange();
    }

    private void sfBtnClicked(){
        if (mUnit == null) return;
        mLiveButton.setSelected(false);
        mSFButton.setSelected(true);
        mUnit.setOperationalMode(UnitOperationalMode.STOREANDFORWARD);
        setOperationalModeAttributes();
        mResourcesManager.setUnitOperationalMode(UnitOperationalMode.STOREANDFORWARD);
        mFirebaseLogging.logOperationalModeChange();
    }

    private void initChannelList(){
        // Opening the channel list closes the quality list and asks for fresh channel states,
        // which come back through onChannelListDataChanged.
        if(mChannelListView.getVisibility() == View.GONE){
            mStoreAndForwardQualityCapabilitiesView.setVisibility(View.GONE);
            mChannelListView.setVisibility(View.VISIBLE);
            if(mResourcesManager != null) {
                mResourcesManager.refreshChannelsStates();
            }
        }else {
            mChannelListView.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the stream button for up to 20 seconds. The first successful unit details response
     * removes streamButtonEnableRunnable, so updateUI decides the button state from then on.
     * Without such a response, the runnable re-enables it after 20000 ms, unless the user is
     * read-only or the connection is lost.
     */
    private void blockStreamButton(){
        mStreamButton.setEnabled(false);
        // The other controls are locked too, and only a later updateUI unlocks them, because the
        // fallback runnable enables just the stream button.
        toggleControls(false);
        mHandler.postDelayed(streamButtonEnableRunnable, 20000);
    }

    private void startRefreshingPage(){
        // The result arrives asynchronously through onUnitDetailsDataChanged.
        mResourcesManager.refreshUnitDetails(mUnitID);
    }

    @Override
    public void onBackPressed() {
        //check if graph is open - if yes, close it instead
        // else exit page.
        if(mBitrateGraphContainer.getVisibility() == View.VISIBLE) {
            hideGraphView();
        }else {
            exitScreen();
        }
    }

    private void exitScreen() {
        if(getActivity() != null) {
            ((UnitDetailsActivity)getActivity()).setOnBackPressedListner(null);
            // onPause clears the listener as well, so neither path leaves the activity pointing at
            // this fragment.
            getActivity().onBackPressed();
        }
    }

    private void openCustomDialog(int dialogCode){
        // A dialog counts as showing while it is resumed, so only one error dialog is shown at a
        // time.
        if(dialog != null && dialog.isResumed()) return; //dialog is already displayed, won't open another one!

        String title = getString(R.string.unit_details_failed_title);
        String description;
        switch(dialogCode){
            case CODE_NO_INTERNET:
                description = getString(R.string.internet_connection_error_details);
               break;
            case CODE_BAD_UNIT:
                description = getString(R.string.unit_details_bad_response);
                break;
            case CODE_OPERATION_NOT_PERMITTED:
                title = getString(R.string.operation_failed_title);
                description = getString(R.string.operation_failed);
                break;
            default:
                description = "Unknown error";
                break;
        }
        dialog = CustomDialog.newInstance(title, description, true, getString(R.string.ok_button), false, null);
        // Throws if the fragment is not attached to a manager when an error arrives.
        dialog.show(Objects.requireNonNull(getFragmentManager()), TAG_DIALOG);
    }

    /**
     * Enables only the stream button, then applies the read-only and connection checks again.
     */
    private final Runnable streamButtonEnableRunnable = new Runnable() {
        @Override
        public void run() {
            mStreamButton.setEnabled(true);
            toggleReadOnly();
        }
    };


    /**
     * One row in the quality list. Tapping it updates the field at once, sends the choice and
     * closes the list.
     */
    private class StoreAndForwardQualityCapabilitiesHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private UnitStoreAndForwardQuality mStoreAndForwardQuality;
        private TextView mLabel;

        StoreAndForwardQualityCapabilitiesHolder(LayoutInflater inflater, ViewGroup viewGroup){
            // The view is inflated without attaching it to the parent, because RecyclerView
            // attaches item views itself.
            super(inflater.inflate(R.layout.list_item_sfquality, viewGroup, false));

            itemView.setOnClickListener(this);

            mLabel = itemView.findViewById(R.id.storeAndForwardQualityLabel);
        }

        void onBind(UnitStoreAndForwardQuality storeAndForwardQuality){
            mStoreAndForwardQuality = storeAndForwardQuality;
            mLabel.setText(mStoreAndForwardQuality.label);
            mLabel.setSelected(true);
        }

        @Override
        public void onClick(View v) {
            // The label changes before any reply, and updateUI overwrites it from the unit on
            // later updates.
            mStoreAndForwardQualityField.setText(mStoreAndForwardQuality.label);
            mResourcesManager.setUnitStoreAndForwardQuality(mStoreAndForwardQuality);
            mFirebaseLogging.logStoreAndForwardQualityChange();
            mStoreAndForwardQualityCapabilitiesView.setVisibility(View.GONE);
        }
    }

    /**
     * One row in the channel list, tinted by status just like the selected channel icon.
     */
    private class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private Channel mChannel;

        private ImageView mStatusView;
        private ProgressBar mProgressBar;
        private TextView mChannelNameField;

        ChannelHolder(LayoutInflater inflater, ViewGroup viewGroup){
            // The view is inflated without attaching it to the parent, because RecyclerView
            // attaches item views itself.
            super(inflater.inflate(R.layout.list_item_channel, viewGroup, false));

            itemView.setOnClickListener(this);

            mStatusView = itemView.findViewById(R.id.statusView);
            mProgressBar = itemView.findViewById(R.id.progressBar);
            mChannelNameField = itemView.findViewById(R.id.channelNameField);
        }

        void onBind(Channel channel){
            mChannel = channel;
            setStatusIcon(mChannel);
            mChannelNameField.setText(mChannel.getChannelName());
            mChannelNameField.setSelected(true);
        }

        private void setStatusIcon(Channel channel){
            try {
                // A failed drawable lookup is only logged, and the status tint below is still
                // applied.
                mStatusView.setImageDrawable(getContext().getDrawable(channel.getChannelTypeDrawable()));
            }catch (Exception e){
                CustomLogging.logDebug(TAG, "Failed to update Channel status drawable " + e.toString());
            }
            mStatusView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);

            switch (channel.getStatus()){
                case IDLE:{
                    mStatusView.setColorFilter(mIdleColor);
                    break;
                }
                case PLAYSTOREDFILE: {
                    mStatusView.setColorFilter(mBusyColor);
                    break;
                }
                case BUSY: {
                    mStatusView.setColorFilter(mBusyColor);
                    break;
                }
                case OFFLINE:{
                    mStatusView.setColorFilter(mOfflineColor);
                    break;
                }
                case UNKNOWN: {
                    mStatusView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Both channel fields and the icon change before any reply. The list closes, so
            // updateUI may swap in new channels again.
            mSelectedChannelField.setText(mChannel.getChannelName());
            mStreamingContainerChannel.setText(mChannel.getChannelName());
            setSelectedChannelStatusIcon(mChannel);
            mResourcesManager.setUnitSelectedChannel(mChannel);
            mFirebaseLogging.logChannelChange();
            mChannelListView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the list it is given. setChannels swaps the list and redraws every row.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder>{

        private ArrayList<Channel> mChannels;

        ChannelAdapter(ArrayList<Channel> channels){
            mChannels = channels;
        }

        void setChannels(ArrayList<Channel> channels){
            mChannels = channels;
            notifyDataSetChanged();
        }

        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new ChannelHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, int position) {
            // Positions come from getItemCount, so they always lie within the current list.
            Channel channel = mChannels.get(position);
            holder.onBind(channel);
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            if (mChannels != null) {
                return mChannels.size();
            }else {
                return 0;
            }
        }
    }

    /**
     * Holds the capability list it is given. setCapabilities swaps it and redraws every row.
     */
    private class StoreAndForwardQualityCapabilitiesAdapter extends RecyclerView.Adapter<StoreAndForwardQualityCapabilitiesHolder>{

        private ArrayList<UnitStoreAndForwardQuality> mCapabilities;

        StoreAndForwardQualityCapabilitiesAdapter(ArrayList<UnitStoreAndForwardQuality> capabilities){
            mCapabilities = capabilities;
        }

        void setCapabilities(ArrayList<UnitStoreAndForwardQuality> capabilities){
            mCapabilities = capabilities;
            notifyDataSetChanged();
        }

        @Override
        public StoreAndForwardQualityCapabilitiesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new StoreAndForwardQualityCapabilitiesHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(StoreAndForwardQualityCapabilitiesHolder holder, int position) {
            UnitStoreAndForwardQuality storeAndForwardQuality = mCapabilities.get(position);
            holder.onBind(storeAndForwardQuality);
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            if (mCapabilities != null) {
                return mCapabilities.size();
            }else {
                return 0;
            }
        }
    }

}
