/*
 * Lists the user's groups, sorted, and stores the tapped group's id in preferences before closing
 * the host activity. Data comes from the ResourcesManager singleton in two ways: updateUI reads
 * its current group map on each resume, and an event observer, registered in onResume and removed
 * in onPause, pushes new maps while the screen is visible. A progress view stays up until a
 * non-null map arrives, and an empty-list view replaces the list when the map is empty. The
 * observer also reacts to two login response codes by asking the host activity to log out the
 * expired user.
 */
package com.draratix.control.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Group;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GroupListFragment extends Fragment {

    public static final String TAG = "GroupListFragment";

    private LinearLayout progressView;

    private RecyclerView mGroupRecyclerView;
    private GroupAdapter mAdapter;
    private EventListener mObserver;

    private ResourcesManager resourcesManager;

    private TextView mEmptyView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_group_list, container, false);

        mGroupRecyclerView = view.findViewById(R.id.group_list_recycler_view);
        mGroupRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressView = view.findViewById(R.id.groupListProgressBarLayout);
        // The progress view is shown from the start; updateUI and the observer hide it only once
        // the manager supplies a map.
        progressView.setVisibility(View.VISIBLE);

        mEmptyView = view.findViewById(R.id.group_list_empty_view);

        // The observer is created here, before the first onResume, so onResume always finds it set
        // and registers it.
        mObserver = new EventAdapter() {
            @Override
            public String getTAG() {
                return "EventAdapter";
            }

            @Override
            public void onGroupListDataChanged(HashMap<String, Group> newList) {
                CustomLogging.logDebug(getTAG(), "onGroupListDataChanged: GUI updated with list size: " + newList.size());
                // Because this pushes a map on every manager change, the adapter re-sorts a fresh
                // copy each time rather than holding the manager's map.
                mAdapter.updateGroups(newList);
                mAdapter.notifyDataSetChanged();
                progressView.setVisibility(View.GONE);

                if (newList.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mGroupRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mGroupRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoginResponse(CustomResponse response) {
                // These response codes log the expired user out
                if (response.getCode() == 450 ||
                        response.getCode() == 461) {

                    // Only a host extending SingleFragmentActivity can run the logout; under any
                    // other host these codes are ignored.
                    FragmentActivity activity = getActivity();
                    if (activity instanceof SingleFragmentActivity)
                        ((SingleFragmentActivity)activity).triggerUserExpiredLogout();
                }
            }
        };

        resourcesManager = ResourcesManager.getInstance();

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mObserver != null) {
            // Registration is paired with the unregister in onPause, so the observer only changes
            // views while the fragment is resumed.
            resourcesManager.registerObserver(mObserver);
        }
        updateUI();
    }

    @Override
    public void onPause() {

        resourcesManager.unregisterObserver(mObserver);

        super.onPause();
    }

    private void updateUI(){

        HashMap<String, Group> groupList = resourcesManager.getGroupList();

        // A null map means the manager has no data yet, so the progress view stays visible until
        // the observer delivers a list.
        if (groupList != null) {
            progressView.setVisibility(View.GONE);
        }

        // A null map falls into the else branch, so the list view is shown (still empty) and the
        // empty-state text stays hidden.
        if (groupList != null && groupList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mGroupRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mGroupRecyclerView.setVisibility(View.VISIBLE);
        }

        if (mAdapter == null) {
            mAdapter = new GroupAdapter(groupList);
            mGroupRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.updateGroups(groupList);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter keeps the groups as a sorted list, since a map has no stable index for adapter
     * positions.
     */
    private class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {

        private List<Group> mGroups;

        GroupAdapter(HashMap<String, Group> groups) {
            updateGroups(groups);
        }

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new GroupHolder(layoutInflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(GroupHolder holder, int position) {
            Group group = mGroups.get(position);
            holder.bind(group);
        }

        @Override
        public int getItemCount() {
            if (mGroups != null) {
                return mGroups.size();
            } else {
                return 0;
            }
        }

        /**
         * A null map leaves the previous list in place, so rows already shown survive a refresh
         * that has no data yet.
         */
        void updateGroups(HashMap<String, Group> groups) {
            if (groups != null) {
                Collection<Group> collection = groups.values();
                mGroups = new ArrayList<>(collection);
                // Sorting uses Group's natural order, so Group must implement Comparable; the copy
                // means the manager's map is never reordered.
                Collections.sort(mGroups);
            }
        }
    }

    private class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Group mGroup;
        private TextView mGroupNameTextView;

        GroupHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.list_item_group, container, false));
            itemView.setOnClickListener(this);

            mGroupNameTextView = itemView.findViewById(R.id.group_name);
        }

        void bind(Group group) {
            mGroup = group;
            // Only the group name is shown; the id is read on click from the group bound here.
            mGroupNameTextView.setText(mGroup.getGroupName());
        }

        @Override
        public void onClick(View view) {
            // The chosen id is saved in preferences before the activity closes, so whatever reads
            // it afterwards sees the new selection.
            QueryPreferences.setGroupId(getActivity(), mGroup.getGroupId());
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
