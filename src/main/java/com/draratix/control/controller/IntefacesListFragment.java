/*
 * Shows the current unit's interfaces as a vertical list and opens a detail screen when a row is
 * tapped. On each resume it reads the unit from ResourcesManager, attaches the adapter, registers
 * an event observer and requests fresh unit details. onPause unregisters that observer. A
 * successful details event replaces the unit, its id and its interface list, then pushes the list
 * into the adapter. The adapter and row holders are inner classes, so they read the fragment's
 * unit and the colours loaded in onCreate.
 */
package com.draratix.control.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.LUUnitType;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitInterface;
import com.draratix.control.model.entity.UnitInterfaceStatus;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.text.NumberFormat;
import java.util.ArrayList;

public class IntefacesListFragment extends Fragment {

    private static final String TAG = "IntefacesListFragment";

    private ResourcesManager mResourcesManager;
    /**
     * Starts as an empty string, so a refresh with no current unit passes "" rather than null.
     */
    private String mUnitId = "";
    private EventListener mObserver;
    private RecyclerView mRecyclerView;
    private InterfacesAdapter mAdapter;
    private ArrayList<UnitInterface> mInterfaces;
    private Unit mUnit;
    private int greenColor;
    private int yellowColor;
    private int grayColor;

    public static IntefacesListFragment newInstance() {
        return new IntefacesListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResourcesManager = ResourcesManager.getInstance();
        // Created once per fragment instance. It is registered in onResume and unregistered in
        // onPause, so events only reach it while the fragment is resumed.
        mObserver = new EventAdapter() {

        @Override
        public void onUnitDetailsDataChanged(CustomResponse response) {
            super.onUnitDetailsDataChanged(response);
             // Failed responses and null units are ignored, leaving the previously shown list on
             // screen.
             if(response.isSuccess()){
                mUnit = (Unit) response.getObject();
                if(mUnit != null) {
                    mUnitId = mUnit.getUnitId();
                    mInterfaces = mUnit.getInterfaces();
                    // mAdapter is non-null here because onResume builds it in setupAdapter before
                    // registering this observer.
                    mAdapter.updateList(mInterfaces);
                    CustomLogging.logDebug("EventAdapter", "onUnitDetailsDataChanged: details updated");
                }
            }
        }

        @Override
        public void onLoginResponse(CustomResponse response) {
            // 450 and 461 mean the user's session is no longer valid
            if (response.getCode() == 450 || response.getCode() == 461) {
                // getActivity may return null or another host type; logout is only triggered when
                // the host is a SingleFragmentActivity.
                FragmentActivity activity = getActivity();
                if(activity instanceof SingleFragmentActivity) {
                    ((SingleFragmentActivity) activity).triggerUserExpiredLogout();
                }
            }
        }
    };

        // Resolved once here and reused by every row's bind to tint the interface number by
        // status.
        greenColor = getResources().getColor(R.color.interface_green);
        yellowColor = getResources().getColor(R.color.interface_yellow);
        grayColor = getResources().getColor(R.color.interface_gray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_interfaces_list, container, false);

        mRecyclerView = view.findViewById(R.id.interfaces_list_recycler_view);
        // Only the layout manager is set here; the adapter is attached later in onResume.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unit is read again on every resume. If it is null, the previous mInterfaces and
        // mUnitId are kept.
        mUnit = mResourcesManager.getCurrentUnit();
        if ( mUnit != null) {
            mInterfaces = mUnit.getInterfaces();
            mUnitId = mUnit.getUnitId();
        }
        // Runs after the unit fields are refreshed, so an adapter built for the first time starts
        // with the current list.
        setupAdapter();
        if (mObserver != null){
            mResourcesManager.registerObserver(mObserver);
        } 
        // Requested after registering the observer, so the resulting details event can reach
        // mObserver.
        startRefreshingPage();

    }

    @Override
    public void onPause() {
        super.onPause();
        mResourcesManager.unregisterObserver(mObserver);
    }

    /**
     * The adapter is built only once. Later resumes reattach the same adapter, which keeps its old
     * list until updateList gives it a new one.
     */
    private void setupAdapter() {
        if (mAdapter == null) {
            mAdapter = new InterfacesAdapter(mInterfaces);
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Holds its own reference to the list. updateList swaps that reference and redraws every row.
     */
    private class InterfacesAdapter extends RecyclerView.Adapter<InterfaceHolder> {

        private ArrayList<UnitInterface> mInterfaces;

        InterfacesAdapter(ArrayList<UnitInterface> interfaces) {
            mInterfaces = interfaces;
        }

        void updateList(ArrayList<UnitInterface> interfaces) {
            mInterfaces = interfaces;
            notifyDataSetChanged();
        }

        @Override
        public InterfaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new InterfaceHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(InterfaceHolder holder, int position) {
            UnitInterface currentInterface = mInterfaces.get(position);
            holder.bind(currentInterface);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, e.g. when no unit was available on the first
            // resume.
            int size = 0;
            if(mInterfaces != null) {
                size = mInterfaces.size();
            }
            return size;
        }
    }

    /**
     * One row per interface. The holder remembers the interface last bound so onClick knows which
     * one was tapped.
     */
    private class InterfaceHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{


        private ImageView mInterfaceIcon;
        private ImageView mInterfaceStatusIcon;
        private TextView  mInterfaceName;
        private TextView  mInterfaceTechnology;
        private TextView  mInterfaceBitrate;
        private TextView  mInterfaceNo;
        private ImageView mArrowImage;
        private UnitInterface mInterface;

        InterfaceHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.list_item_interface, parent, false));

            mInterfaceIcon = itemView.findViewById(R.id.interfaceIcon);
            mInterfaceNo = itemView.findViewById(R.id.interfaceNumberTooltip);
            mInterfaceName = itemView.findViewById(R.id.ifLanName);
            mInterfaceTechnology = itemView.findViewById(R.id.interfaceTechnology);
            mInterfaceBitrate = itemView.findViewById(R.id.interfaceBitrate);
            mInterfaceStatusIcon = itemView.findViewById(R.id.interfaceStatus);

            // Needs mUnit to be non-null when rows are created. LU_SMART units get a hidden arrow
            // and no click listener, so their rows cannot be tapped; other unit types open a
            // detail screen.
            if (mUnit.getUnitType() == LUUnitType.LU_SMART) {
                mArrowImage = itemView.findViewById(R.id.arrowImage);
                mArrowImage.setVisibility(View.INVISIBLE);
            } else {
                itemView.setOnClickListener(this);
            }

        }

        void bind(UnitInterface currentInterface) {

            mInterface = currentInterface;
            mInterfaceIcon.setImageResource(mInterface.getInterfaceStatusIcon());

            // A negative number hides the label; INVISIBLE keeps its space, so the row layout does
            // not shift.
            int ifNumber = mInterface.getInterfaceTooltipNumber();
            if (ifNumber >= 0) {
                mInterfaceNo.setText(String.valueOf(ifNumber));
                mInterfaceNo.setVisibility(View.VISIBLE);

                // Statuses other than these three leave the text colour set by an earlier bind of
                // this recycled holder.
                switch (mInterface.getIfStatus()) {
                    case OFF:
                        mInterfaceNo.setTextColor(grayColor);
                    break;
                    case CONNECTED:
                         mInterfaceNo.setTextColor(greenColor);
                    break;
                    case DISCONNECTED:
                         mInterfaceNo.setTextColor(yellowColor);
                    break;

                }
            } else {
                mInterfaceNo.setVisibility(View.INVISIBLE);
            }

            mInterfaceName.setText(mInterface.getName());
            mInterfaceTechnology.setText(mInterface.getTechnology());

            // Example: 12345 is formatted with locale grouping, giving "12,345" in a US locale,
            // and then inserted into the bitrate_kbps string. Zero or less clears the text so a
            // recycled row shows no old value.
            int uploadBitrate = mInterface.getUploadKbps();
            if (uploadBitrate > 0) {
                String bitrate = NumberFormat.getNumberInstance().format(uploadBitrate);
                mInterfaceBitrate.setText(getResources().getString(R.string.bitrate_kbps, bitrate));
            } else {
                mInterfaceBitrate.setText("");
            }

            // The status icon appears only for interfaces that are not LAN and are CONNECTED.
            if(mInterface.getIfType() == UnitInterface.InterfaceType.LAN
                    || mInterface.getIfStatus() != UnitInterfaceStatus.CONNECTED) {
                mInterfaceStatusIcon.setVisibility(View.INVISIBLE);
            } else {
                mInterfaceStatusIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // Taps on Xtender interfaces do nothing.
            if (mInterface.isXtenderInterface()) {
                return;
            } 

            Intent intent;
            // The intents below carry no extras, so the tapped interface reaches the detail screen
            // through ResourcesManager and must be set before the activity starts.
            mResourcesManager.setCurrentInterface(mInterface);
            switch (mInterface.getIfType()) {
                case LAN:
                    intent = InterfaceLanDetailsActivity.newIntent(getActivity());
                    break;
                case MODEM:
                    intent = InterfaceModemDetailsActivity.newIntent(getActivity());
                    break;
                case WIFI:
                    intent = InterfaceWifiListActivity.newIntent(getActivity());
                    break;
    
                // Any type other than LAN, MODEM or WIFI opens the LAN detail screen.
                default:  
                    intent = InterfaceLanDetailsActivity.newIntent(getActivity());
                    break;
            }
            startActivity(intent);
        }


    }


    private void startRefreshingPage() {
        // Uses mUnitId, which is "" if no unit has been loaded yet.
        mResourcesManager.refreshUnitDetails(mUnitId);
    }

}
