/*
 * Lists the Wi-Fi networks seen by the unit's Wi-Fi interface, with a switch that turns the
 * interface on or off and a refresh button. Each resume empties the list and asks for the
 * interface status. When the interface is on, the status callback requests the configuration,
 * whose callback fills the adapter; if the list is empty while the interface is on, it retries
 * after a delay through a Handler. The switch and the refresh button start the same chain of
 * requests, and every answer returns through one observer that is registered only while resumed.
 * Tapping a row opens the details screen only when the unit is editable.
 */
package com.draratix.control.controller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.model.entity.UnitInterfaceWifi;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>List of Wi-Fi networks of the Wi-Fi interface</b> <br>
 * Uses:
 * 1. {@link #mResourcesManager} to handle all Web operations <br>
 * 2. {@link #mObserver} to control request result and update UI: <br>
 * {@link #enableRefreshButton()} enable refresh button
 * {@link #disableRefreshButton()} disable refresh button
 * {@link #disableRefreshButtonWithProgressBar()} disable refresh button with progressbar
 * {@link #openCustomDialog} opens common dialog with custom message
 * <br>
 * NOTE: developer must register and unregister {@link #mObserver} observer <br>
 * {@link #clearWifiNetworkList} clear list with wifi networks
 */
public class InterfaceWifiListFragment extends Fragment {
    private static final String TAG = "IfWifiListFragment";
    private RecyclerView mRecyclerView;
    private InterfaceAdapter mAdapter;
    private CustomDialog dialog;
    private static final String TAG_DIALOG = "dialog";
    private ResourcesManager mResourcesManager;
    private ImageView mRefreshBtn;
    private ProgressBar mRefreshProgressBar;
    private ImageButton mEnableWifi;
    /**
     * The current interface, taken only when it is a Wi-Fi one; the switch flips its connected
     * flag, and it is sent with the status requests.
     */
    private UnitInterfaceWifi mInterface;
    /**
     * Posts the delayed configuration retries; the no-argument Handler binds to the looper of the
     * thread running onCreate.
     */
    private Handler mHandler;
    private EventListener mObserver;
    /**
     * True when a unit is selected, it is not streaming and the user is not read-only; it gates
     * the switch and the row taps.
     */
    private boolean mIsEditable;

    public static InterfaceWifiListFragment newInstance() {
        return new InterfaceWifiListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResourcesManager = ResourcesManager.getInstance();
        mHandler = new Handler();
        mHandler.getLooper();

        mObserver = new EventAdapter() {

            @Override
            public void onInterfaceConfigurationUpdated(CustomResponse result) {
                if (result.isSuccess()) {
                    List<UnitInterfaceWifi> unitInterfaceWifis = (List<UnitInterfaceWifi>) result.getObject();
                    // The list is shown when it has entries, or whenever mInterface is not
                    // connected, even if the list is null or empty. For example, a connected
                    // interface with zero networks is retried after
                    // REFRESH_WIFI_LIST_DELAY_MILLIS, and the progress bar stays up meanwhile.
                    if (unitInterfaceWifis != null && !unitInterfaceWifis.isEmpty() || !mInterface.isConnected()) {
                        enableRefreshButton();
                        // The first result creates and attaches the adapter; later results swap
                        // the list inside the existing one.
                        if (mAdapter == null) {
                            mAdapter = new InterfaceAdapter(unitInterfaceWifis);
                            mRecyclerView.setAdapter(mAdapter);
                        } else {
                            mAdapter.updateUnits(unitInterfaceWifis);
                        }
                        // Needed on both paths because updateUnits only replaces the list
                        // reference.
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // Interface is up but no networks yet: ask again later
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry comes back into this same callback, so the loop runs
                                // until a non-empty list arrives or onPause removes the pending
                                // callbacks.
                                mResourcesManager.updateInterfaceConfiguration();
                            }
                        }, ControllerConstants.REFRESH_WIFI_LIST_DELAY_MILLIS);
                    }
                } else {
                    // After a failed fetch the refresh button is re-enabled so the fetch can be
                    // retried by hand.
                    openCustomDialog();
                    enableRefreshButton();
                }
            }

            @Override
            public void onGetWifiInterfaceStatus(CustomResponse result) {
                if (result.isSuccess()) {
                    // The response carries a UnitInterfaceWifi whose connected flag sets the
                    // switch's shown state.
                    boolean isWifiInterfaceEnabled = ((UnitInterfaceWifi) result.getObject()).isConnected();
                    mEnableWifi.setSelected(isWifiInterfaceEnabled);
                    // The touch handler disables the switch while a request is pending; here it
                    // becomes usable again only when the unit is editable.
                    if (mIsEditable) {
                        mEnableWifi.setEnabled(true);
                    } else {
                        mEnableWifi.setEnabled(false);
                    }
                    // An interface that is on gets its networks fetched; one that is off has
                    // nothing to list, so refresh stays disabled.
                    if (isWifiInterfaceEnabled) {
                        mResourcesManager.updateInterfaceConfiguration();
                    } else {
                        disableRefreshButton();
                    }
                } else {
                    openCustomDialog();
                    // With the status unknown, refresh is disabled rather than offered.
                    disableRefreshButton();
                }
            }

            @Override
            public void onUpdateWifiInterfaceStatus(CustomResponse result) {
                // Same handling as onGetWifiInterfaceStatus, applied to the answer to a toggle
                // request.
                if (result.isSuccess()) {
                    boolean isWifiInterfaceEnabled = ((UnitInterfaceWifi) result.getObject()).isConnected();
                    mEnableWifi.setSelected(isWifiInterfaceEnabled);
                    if (mIsEditable) {
                        mEnableWifi.setEnabled(true);
                    } else {
                        mEnableWifi.setEnabled(false);
                    }
                    if (isWifiInterfaceEnabled) {
                        mResourcesManager.updateInterfaceConfiguration();
                    } else {
                        disableRefreshButton();
                    }
                } else {
                    openCustomDialog();
                    // The switch keeps its shown state and takes another tap; refresh is offered
                    // while it shows the interface on.
                    mEnableWifi.setEnabled(mIsEditable);
                    if (mEnableWifi.isSelected()) {
                        enableRefreshButton();
                    } else {
                        disableRefreshButton();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_interface_list, container, false);

        // If the current interface is not a Wi-Fi one, mInterface keeps its previous value, which
        // is null on first creation.
        if (mResourcesManager.getCurrentInterface() instanceof UnitInterfaceWifi) {
            mInterface = (UnitInterfaceWifi) mResourcesManager.getCurrentInterface();
        }
        if (mResourcesManager.getCurrentUnit() != null) {
            mIsEditable = mResourcesManager.getCurrentUnit().getUnitStatus() != UnitStatus.STREAMING
                    && !mResourcesManager.getUser().isReadOnly();
        } else {
            mIsEditable = false;
        }

        mRecyclerView = view.findViewById(R.id.wifi_interface_list_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRefreshBtn = view.findViewById(R.id.wifi_interface_refresh);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order is spinner first, then an empty list, then the request; the answer
                // lands in onInterfaceConfigurationUpdated.
                disableRefreshButtonWithProgressBar();
                clearWifiNetworkList();
                mResourcesManager.updateInterfaceConfiguration();
            }
        });
        // Refresh starts disabled; the observer enables it only after a configuration result or a
        // failed fetch.
        mRefreshBtn.setEnabled(false);

        mRefreshProgressBar = view.findViewById(R.id.interface_wifi_refresh_progressbar);
        mEnableWifi = view.findViewById(R.id.interface_wifi_enable_port);
        if (mIsEditable) {
            // onTouch receives every motion event of a gesture; disabling the switch on the first
            // one makes the later events return early, so one tap sends one request.
            mEnableWifi.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!mEnableWifi.isEnabled()) {
                        return false;
                    }
                    mEnableWifi.setEnabled(false);
                    // The requested state is the opposite of the shown one; the shown state itself
                    // changes only when the response arrives.
                    mInterface.setConnected(!mEnableWifi.isSelected());
                    clearWifiNetworkList();
                    disableRefreshButtonWithProgressBar();
                    mResourcesManager.updateWifiInterfaceStatus(mInterface);
                    // Returning false leaves the event unconsumed, so normal touch handling of the
                    // button continues.
                    return false;
                }
            });
        } else {
            mEnableWifi.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mObserver != null) {
            mResourcesManager.registerObserver(mObserver);
        }
        // Every resume starts from an empty list, a spinner and a fresh status read.
        clearWifiNetworkList();
        disableRefreshButtonWithProgressBar();
        mResourcesManager.getWifiInterfaceStatus(mInterface);
    }

    @Override
    public void onPause() {
        super.onPause();
        mResourcesManager.unregisterObserver(mObserver);
        // Pending list retries stop here; onResume starts the chain again.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One list row; holders are reused, so bind replaces the network each time.
     */
    private class InterfaceHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView mWifiInterfaceSsidTextView;
        private TextView mWifiInterfaceConnectivityTextView;
        private ImageView mWifiInterfaceTypeImageView;
        private ImageView mWifiInterfaceReceptionImageView;

        private UnitInterfaceWifi mUnitInterfaceWifi;

        InterfaceHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_item_wifi_interface, parent, false));
            mWifiInterfaceSsidTextView = itemView.findViewById(R.id.wifi_interface_ssid);
            mWifiInterfaceReceptionImageView = itemView.findViewById(R.id.wifi_interface_reception);
            mWifiInterfaceTypeImageView = itemView.findViewById(R.id.wifi_interface_is_locked);
            mWifiInterfaceConnectivityTextView = itemView.findViewById(R.id.wifi_interface_connectivity);
            itemView.setOnClickListener(this);
        }

        void bind(UnitInterfaceWifi unitInterfaceWifi) {
            mUnitInterfaceWifi = unitInterfaceWifi;
            mWifiInterfaceSsidTextView.setText(mUnitInterfaceWifi.getSsid());
            mWifiInterfaceReceptionImageView.setImageResource(mUnitInterfaceWifi.getReceptionType().icon);
            mWifiInterfaceTypeImageView.setImageResource(mUnitInterfaceWifi.getNetworkType().icon);
            mWifiInterfaceConnectivityTextView.setText(mUnitInterfaceWifi.getInterfaceStatus().stringValue);
            // The status holds a string resource id whose text is a colour string such as
            // "#RRGGBB", which parseColor turns into a colour int.
            mWifiInterfaceConnectivityTextView.setTextColor(Color.parseColor(getString(mUnitInterfaceWifi.getInterfaceStatus().textColor)));
        }

        @Override
        public void onClick(View view) {
            if (mIsEditable) {
                // These extras are what InterfaceWifiDetailsFragment.onCreate reads back; the port
                // comes from this screen's interface, and the rest comes from the tapped row.
                Intent intent = InterfaceWifiDetailsActivity.newIntent(getActivity());
                intent.putExtra(ControllerConstants.INTENT_EXTRA_WIFI_PORT, mInterface.getPort());
                intent.putExtra(ControllerConstants.INTENT_EXTRA_WIFI_SSID, mUnitInterfaceWifi.getSsid());
                intent.putExtra(ControllerConstants.INTENT_EXTRA_WIFI_NETWORK_TYPE, mUnitInterfaceWifi.getNetworkType().name);
                intent.putExtra(ControllerConstants.INTENT_EXTRA_WIFI_INTERFACE_STATUS, mUnitInterfaceWifi.getInterfaceStatus().stringValue);
                startActivity(intent);
            }
        }
    }

    /**
     * Holds whatever list reference it is given; updateUnits replaces it without notifying, so
     * callers call notifyDataSetChanged themselves.
     */
    private class InterfaceAdapter extends RecyclerView.Adapter<InterfaceHolder> {

        private List<UnitInterfaceWifi> mUnitInterfaceWifis;

        InterfaceAdapter(List<UnitInterfaceWifi> unitInterfaceWifis) {
            mUnitInterfaceWifis = unitInterfaceWifis;
        }

        @Override
        public InterfaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new InterfaceHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(InterfaceHolder holder, int position) {
            holder.bind(mUnitInterfaceWifis.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so a successful result with no list shows an empty
            // screen instead of failing.
            if (mUnitInterfaceWifis != null) {
                return mUnitInterfaceWifis.size();
            } else {
                return 0;
            }
        }

        void updateUnits(List<UnitInterfaceWifi> unitInterfaceWifis) {
            mUnitInterfaceWifis = unitInterfaceWifis;
        }
    }

    /**
     * Refresh state: button shown and usable, spinner hidden.
     */
    private void enableRefreshButton() {
        mRefreshProgressBar.setVisibility(View.GONE);
        mRefreshBtn.setVisibility(View.VISIBLE);
        mRefreshBtn.setEnabled(true);
    }

    /**
     * Button shown but unusable, spinner hidden; used when the interface is off or its status is
     * unknown.
     */
    private void disableRefreshButton() {
        mRefreshProgressBar.setVisibility(View.GONE);
        mRefreshBtn.setVisibility(View.VISIBLE);
        mRefreshBtn.setEnabled(false);
    }

    /**
     * Spinner replaces the button while a request is pending.
     */
    private void disableRefreshButtonWithProgressBar() {
        mRefreshProgressBar.setVisibility(View.VISIBLE);
        mRefreshBtn.setVisibility(View.GONE);
        mRefreshBtn.setEnabled(false);
    }

    private void clearWifiNetworkList() {
        // Before the first configuration result there is no adapter and nothing to clear.
        if (mAdapter != null) {
            mAdapter.updateUnits(new ArrayList<UnitInterfaceWifi>());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This method used to show the connection error dialog <br>
     */
    private void openCustomDialog() {
        // Same single-dialog rule as on the details screen: a failure while the last dialog is
        // resumed shows nothing new.
        if (dialog == null || !dialog.isResumed()) {
            dialog = CustomDialog.newInstance(getString(R.string.wifi_changing_network_failed_title),
                    getString(R.string.internet_connection_error_details),
                    true, getString(R.string.ok_button),
                    false, null);
            if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), TAG_DIALOG);
            }
        }
    }
}
