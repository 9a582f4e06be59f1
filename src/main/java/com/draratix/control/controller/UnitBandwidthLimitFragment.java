/*
 * Lists the selectable bitrate limits from a string array resource and returns the chosen one to
 * the caller. The current value arrives in the launching intent's "BANDWIDTH_LIMIT_VALUE" extra
 * and is highlighted in the list. Tapping a row or pressing back calls goBack, which puts the
 * value in "BANDWIDTH_LIMIT_RETURN_VALUE", sets RESULT_OK and finishes the activity; back returns
 * the original value unchanged. While resumed, the fragment is the host activity's back listener
 * and has an observer registered with ResourcesManager, and onPause removes both.
 */
package com.draratix.control.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

public class UnitBandwidthLimitFragment extends Fragment implements OnBackPressedListner{
    public static final String TAG ="UnitBandwidthLimitFragment";
    /**
     * Compared against each row's text in bind, and replaced by the intent extra every time
     * updateUI runs.
     */
    private String mSelectedBitrateLimit="Default";
    private RecyclerView mBandwidthLimitRecyclerView;
    private BandwidthLimitAdapter mAdapter;
    private ResourcesManager resourcesManager;
    private EventListener mObserver;
    private LinearLayout progressView;

    public static UnitBandwidthLimitFragment newInstance(){
        return new UnitBandwidthLimitFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_bandwidth_limit,container,false);
        mBandwidthLimitRecyclerView = view.findViewById(R.id.unit_bandwidth_limit_recycler_view);
        mBandwidthLimitRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressView = view.findViewById(R.id.unitBandwidthLimitProgressBarLayout);
        // The progress layout starts visible and is hidden in updateUI once the limits array is
        // loaded.
        progressView.setVisibility(View.VISIBLE);

        mObserver = new EventAdapter(){
            @Override
            public String getTAG() {
                return "EventAdapter";
            }
        };

        resourcesManager = ResourcesManager.getInstance();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mObserver != null) {
            resourcesManager.registerObserver(mObserver);
        }

        // The cast assumes the host is UnitBandwidthLimitActivity; registering here and clearing
        // in onPause keeps back presses routed here only while this fragment is resumed.
        if (getActivity() != null ){
            ((UnitBandwidthLimitActivity)getActivity()).setBackPressedListner(this);
        }

        updateUI();
    }

    @Override
    public void onPause(){
        resourcesManager.unregisterObserver(mObserver);

        if (getActivity() != null ){
            ((UnitBandwidthLimitActivity)getActivity()).setBackPressedListner(null);
        }
        super.onPause();
    }


    private void updateUI() {
        // Requires the activity to be started with extras, and the value read here decides which
        // row bind highlights.
        mSelectedBitrateLimit=getActivity().getIntent().getExtras().getString("BANDWIDTH_LIMIT_VALUE");
        String[] bandwidthLimit=getActivity().getResources().getStringArray(R.array.InterfaceBitrateLimitValues);
        if(bandwidthLimit!=null){
            progressView.setVisibility(View.GONE);
        }
        if(bandwidthLimit!=null)
            mBandwidthLimitRecyclerView.setVisibility(View.VISIBLE);
        else
            mBandwidthLimitRecyclerView.setVisibility(View.GONE);

        // The adapter is created once and afterwards only given the new array; every row is then
        // rebound so the highlight colours follow the current selection.
        if(mAdapter==null){
            mAdapter=new BandwidthLimitAdapter(bandwidthLimit);
            mBandwidthLimitRecyclerView.setAdapter(mAdapter);
        }else{
            mAdapter.updateBandwidthLimits(bandwidthLimit);
        }
        mAdapter.notifyDataSetChanged();
    }


    private class BandwidthLimitHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mBandwidthLimitTextView;


        BandwidthLimitHolder(LayoutInflater inflater, ViewGroup parent){
            super(inflater.inflate(R.layout.list_item_bandwidth_limit, parent, false));
            mBandwidthLimitTextView = itemView.findViewById(R.id.bandwidth_limit);
            itemView.setOnClickListener(this);
        }

        void bind(String content){

            mBandwidthLimitTextView.setText(content);

            // Exact string match: the row equal to the selected limit is drawn blue and every
            // other row white.
            if(mSelectedBitrateLimit.equals(content)){
                mBandwidthLimitTextView.setTextColor(Color.parseColor("#1287E2"));
            }else{
                mBandwidthLimitTextView.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }
        @Override
        public void onClick(View v){
            // The row's displayed text is the value returned to the caller.
            goBack(mBandwidthLimitTextView.getText().toString());
        }
    }

    private class BandwidthLimitAdapter extends RecyclerView.Adapter<BandwidthLimitHolder>{

        private String[] mBandwidthLimits;

        BandwidthLimitAdapter(String[] bandwidthLimit){
            updateBandwidthLimits(bandwidthLimit);
        }

        @Override
        public BandwidthLimitHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            return new BandwidthLimitHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(BandwidthLimitHolder holder, int position){
            String content = mBandwidthLimits[position];
            holder.bind(content);
        }

        @Override
        public int getItemCount(){

            // A null array yields an empty list rather than a failure.
            return mBandwidthLimits!=null?mBandwidthLimits.length:0;
        }

        void updateBandwidthLimits(String[] bandwidthLimit){
            mBandwidthLimits=bandwidthLimit;
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the value that was passed in, so the caller gets RESULT_OK with its own
        // setting unchanged.
        goBack(getActivity().getIntent().getExtras().getString("BANDWIDTH_LIMIT_VALUE"));
    }

    private void goBack(String message){
        Intent data = new Intent();
        data.putExtra("BANDWIDTH_LIMIT_RETURN_VALUE", message);
        // The result must be set before finish so the caller receives it when this activity
        // closes.
        getActivity().setResult(Activity.RESULT_OK,data);

        if (getActivity() != null){
            getActivity().finish();
        }
    }
}
