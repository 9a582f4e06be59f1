/*
 * Displays the units of the currently selected group in a RecyclerView and narrows them by name,
 * unit category and unit status. An EventAdapter observer is registered with the ResourcesManager
 * singleton while the fragment is resumed; onResume asks for a refresh, and each unit list event
 * sorts the group's units and hands them to the adapter. Filter criteria live in one shared map
 * that the search box and the checkboxes edit, after which they ask the adapter's Filter to
 * rebuild the visible list from its full copy. Failed responses open an error dialog or go to the
 * group list, and tapping a row stores the unit's id and opens its details.
 */
package com.draratix.control.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.controller.videoreturn.VideoReturnActivity;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Group;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitCategory;
import com.draratix.control.model.entity.UnitListFilter;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.rest.UnitStatusComparator;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Shows user the list of unit if the user belongs to a group
 * Also handles filtering and sorting actions on the list
 */
public class UnitListFragment extends Fragment {
    /**
     * TAG is the log tag for row clicks and stale bindings; TAG_DIALOG is the fragment-manager tag
     * the error dialog is shown under.
     */
    private static final String TAG = "UnitListFragment";
    private static final String TAG_DIALOG = "dialog";

    /**
     * Created in onCreateView; the observer, the search box and every checkbox reach the list
     * through this adapter.
     */
    private UnitAdapter mAdapter;
    /**
     * Built in onCreateView, registered in onResume and unregistered in onPause, so list events
     * are handled only while the fragment is resumed.
     */
    private EventListener mObserver;
    private TextView mUnitListEmpty;
    private TextView mGroupName;
    private RecyclerView mUnitRecyclerView;
    /**
     * Shown on resume and at the start of each list event, and hidden only after a successful
     * response that carries a group.
     */
    private LinearLayout progressBar;
    /**
     * Filter panel; it starts hidden and is toggled by the filter menu item or closed by the close
     * zone.
     */
    private LinearLayout filterLinearlayout;

    private ImageView mUnitListCloseFilterSection;
    /**
     * Shared filter criteria keyed by UnitListFilter names: BY_STATUS holds a HashSet of
     * UnitStatus, BY_TYPE a HashSet of UnitCategory, and BY_NAME the search text as a String. The
     * checkbox handlers edit the stored sets in place, and performFiltering reads all three.
     */
    private HashMap<String, Object> filters;
    private CheckBox mUnitFieldUnitCheckbox;
    private CheckBox mUnitSmartCheckbox;
    private CheckBox mUnitStatusTransmittingCheckbox;
    private CheckBox mUnitStatusOnlineCheckbox;
    private CheckBox mUnitStatusOfflineCheckbox;
    /**
     * Last error dialog built by openCustomDialog, kept so a later successful update can dismiss
     * it and so a resumed one is not shown a second time.
     */
    private CustomDialog dialog;

    private ResourcesManager resourcesManager;

    public UnitListFragment() {

    }

    /**
     * Creates the map on first use and makes sure each of the three keys holds a usable value. It
     * runs at the end of onCreateView and again at the start of every filtering pass, so an
     * emptied set is refilled before any unit is matched.
     */
    private void resetFilters() {
        if (filters == null) {
            filters = new HashMap<>();
        }

        resetFiltersByUnitStatus();
        resetFiltersByUnitType();
        resetFiltersByUnitName();
    }

    /**
     * Reuses the set already stored under BY_STATUS, so the checkbox handlers that cast and edit
     * it keep working on the same object. A missing value, or one that cannot be cast, is replaced
     * with a new set. Only an empty set is refilled with all six statuses: if the user unchecks
     * all three status boxes, the set becomes empty, the next pass refills it, and every status
     * matches again.
     */
    private void resetFiltersByUnitStatus() {

        HashSet<UnitStatus> status;
        Object filterStatus = filters.get(UnitListFilter.BY_STATUS.name());
        if (filterStatus == null) {
            status = new HashSet<>();
        } else {
            try {
                status = ((HashSet<UnitStatus>) filterStatus);
            } catch (Exception e) {
                status = new HashSet<>();
            }
        }

        if (status.size() == 0) {
            status.add(UnitStatus.STREAMING);
            status.add(UnitStatus.FORWARDING);
            status.add(UnitStatus.STOREANDFORWARD);
            status.add(UnitStatus.IDLE);
            status.add(UnitStatus.ONLINE); // goes together with IDLE
            status.add(UnitStatus.OFFLINE);
        }

        filters.put(UnitListFilter.BY_STATUS.name(), status);
    }

    /**
     * Same rule for categories: keep the stored set, replace a missing or non-HashSet value, and
     * refill an empty set with both categories, so unchecking both type boxes lets units of either
     * category through.
     */
    private void resetFiltersByUnitType() {
        HashSet<UnitCategory> category;

        Object filterCategory = filters.get(UnitListFilter.BY_TYPE.name());
        if (filterCategory == null) {
            category = new HashSet<>();
        } else {
            try {
                category = ((HashSet<UnitCategory>) filterCategory);
            } catch (ClassCastException e) {
                category = new HashSet<>();
            }
        }


        if (category.size() == 0) {
            category.add(UnitCategory.LU_FIELD_UNIT);
            category.add(UnitCategory.LU_SMART);
        }

        filters.put(UnitListFilter.BY_TYPE.name(), category);
    }

    /**
     * Seeds an empty name only when none is stored, so a typed query survives the reset that
     * starts each filtering pass.
     */
    private void resetFiltersByUnitName() {
        if (filters.get(UnitListFilter.BY_NAME.name()) == null) {
            filters.put(UnitListFilter.BY_NAME.name(), "");
        }
    }

    /**
     * Inflates the search and filter actions. Both paths only change the shared filters and call
     * filter(null); the constraint is ignored because performFiltering reads every criterion from
     * the map.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_search_unit_list, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling;
                // filtering has already happened while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke replaces the stored name, so typing "ca" stores "ca" and
                // re-filters at once.
                filters.put(UnitListFilter.BY_NAME.name(), newText);

                mAdapter.getFilter().filter(null);
                return false;
            }
        });

        MenuItem menuItem = menu.findItem(R.id.action_filter);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Toggles the panel: GONE becomes VISIBLE, and any other state, including
                // INVISIBLE, becomes GONE.
                if (View.GONE == filterLinearlayout.getVisibility()) {
                    filterLinearlayout.setVisibility(View.VISIBLE);
                } else {
                    filterLinearlayout.setVisibility(View.GONE);
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires every view and listener, then seeds the filters as the
        // last step.
        View view = inflater.inflate(R.layout.fragment_unit_list, container, false);
        progressBar = view.findViewById(R.id.unitListProgressBarLayout);
        filterLinearlayout = view.findViewById(R.id.unit_list_filter);

        // Without this, onCreateOptionsMenu is not called and the search and filter actions do not
        // appear.
        setHasOptionsMenu(true);
        mUnitListEmpty = view.findViewById(R.id.unit_list_empty_text_view);
        mUnitRecyclerView = view.findViewById(R.id.unit_list_recycler_view);

        mUnitRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty; real data arrives through onUnitListDataChanged after the refresh
        // requested in onResume.
        mAdapter = new UnitAdapter(new ArrayList<Unit>());
        mUnitRecyclerView.setAdapter(mAdapter);

        mObserver = new EventAdapter(){
            @Override
            public String getTAG() {
                return "EventAdapter";
            }

            @Override
            public void onUnitListDataChanged(CustomResponse response) {

                CustomLogging.logDebug("EventAdapter", "onUnitListDataChanged: received update on list: " +response.getObject());
                // The bar is shown first and hidden only on success with a non-null group, so a
                // success that carries no group leaves it visible.
                progressBar.setVisibility(View.VISIBLE);
                if(response.isSuccess()) {
                    Group responseGroup = (Group) response.getObject();
                    if (responseGroup != null) {
                        progressBar.setVisibility(View.GONE);
                        updateUI(responseGroup);

                        // Closes an error dialog left from an earlier failure once data arrives;
                        // getDialog() is null when that dialog fragment has nothing showing.
                        if(dialog!=null && dialog.getDialog()!=null) {
                            dialog.dismiss();
                        }
                    }
                } else {
                    // Code 202 opens GroupListActivity instead of the error dialog; every other
                    // failure code opens the dialog.
                    if(response.getCode() == 202) {
                        startActivity(new Intent(getActivity(), GroupListActivity.class));
                    }
                    else {
                        openCustomDialog();
                    }
                }
            }

            @Override
            public void onInternetConnectionStatusUpdated(boolean isConnected) {
                if (!isConnected) {
                    openCustomDialog();
                }
            }

            @Override
            public void onLoginResponse(CustomResponse response) {
                // Codes 450 and 461 end the session through the host activity, but only when it is
                // a SingleFragmentActivity; with any other host the response is ignored.
                if (response.getCode() == 450 || response.getCode() == 461) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof SingleFragmentActivity) {
                        ((SingleFragmentActivity) activity).triggerUserExpiredLogout();
                    }
                }
            }
        };

        mGroupName = view.findViewById(R.id.unit_list_group_name);
        ConstraintLayout listItem = view.findViewById(R.id.unit_list_group_list);
        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent groupListIntent = new Intent(getActivity(), GroupListActivity.class);
                startActivity(groupListIntent);
            }
        });

        // Add video return constraint layout
        ConstraintLayout videoReturnView = view.findViewById(R.id.unit_list_to_video_return_view);
        videoReturnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent videoReturnIntent = new Intent(getActivity(), VideoReturnActivity.class);
                startActivity(videoReturnIntent);
            }
        });

        // The panel is hidden at start, whatever the layout sets.
        filterLinearlayout.setVisibility(View.GONE);

        resourcesManager = ResourcesManager.getInstance();

        mUnitListCloseFilterSection = view.findViewById(R.id.unit_list_close_filter_zone);
        mUnitListCloseFilterSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterLinearlayout.setVisibility(View.GONE);
            }
        });

        // Each type checkbox rebuilds the BY_TYPE set from the states of both boxes, not just its
        // own, so after a click the set holds exactly the categories whose boxes are checked. The
        // listener reads mUnitSmartCheckbox, which is assigned a few lines below; clicks can only
        // arrive after onCreateView has returned.
        mUnitFieldUnitCheckbox = view.findViewById(R.id.unit_list_filter_type_field_unit);
        mUnitFieldUnitCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnitFieldUnitCheckbox.isChecked()) {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).add(UnitCategory.LU_FIELD_UNIT);
                } else {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).remove(UnitCategory.LU_FIELD_UNIT);

                }
                if (mUnitSmartCheckbox.isChecked()) {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).add(UnitCategory.LU_SMART);
                } else {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).remove(UnitCategory.LU_SMART);

                }

                mAdapter.getFilter().filter(null);

            }
        });

        // Same handler as the field unit box, so the result does not depend on which of the two
        // boxes was clicked.
        mUnitSmartCheckbox = view.findViewById(R.id.unit_list_filter_type_smart);

        mUnitSmartCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnitFieldUnitCheckbox.isChecked()) {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).add(UnitCategory.LU_FIELD_UNIT);
                } else {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).remove(UnitCategory.LU_FIELD_UNIT);

                }
                if (mUnitSmartCheckbox.isChecked()) {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).add(UnitCategory.LU_SMART);
                } else {
                    ((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).remove(UnitCategory.LU_SMART);

                }

                mAdapter.getFilter().filter(null);

            }
        });

        // Status boxes map to groups of statuses: transmitting covers STREAMING, FORWARDING and
        // STOREANDFORWARD, online covers IDLE and ONLINE, and offline covers OFFLINE. As with the
        // type boxes, each click rewrites all three groups from the current box states and then
        // re-filters.
        mUnitStatusTransmittingCheckbox = view.findViewById(R.id.unit_list_filter_status_transmitting);
        mUnitStatusTransmittingCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnitStatusTransmittingCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.STREAMING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.FORWARDING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.STOREANDFORWARD);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.STREAMING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.FORWARDING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.STOREANDFORWARD);
                }
                if (mUnitStatusOnlineCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.IDLE);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.ONLINE);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.IDLE);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.ONLINE);
                }
                if (mUnitStatusOfflineCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.OFFLINE);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.OFFLINE);

                }

                mAdapter.getFilter().filter(null);

            }
        });


        // Same logic as the transmitting box, so the set reflects all three boxes whichever one
        // fired.
        mUnitStatusOnlineCheckbox = view.findViewById(R.id.unit_list_filter_status_online);
        mUnitStatusOnlineCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mUnitStatusTransmittingCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.STREAMING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.FORWARDING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.STOREANDFORWARD);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.STREAMING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.FORWARDING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.STOREANDFORWARD);
                }

                if (mUnitStatusOnlineCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.IDLE);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.ONLINE);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.IDLE);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.ONLINE);
                }

                if (mUnitStatusOfflineCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.OFFLINE);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.OFFLINE);


                }

                mAdapter.getFilter().filter(null);
            }
        });

        // Same logic again; the three status handlers must stay identical for the set to match the
        // boxes.
        mUnitStatusOfflineCheckbox = view.findViewById(R.id.unit_list_filter_status_offline);
        mUnitStatusOfflineCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnitStatusTransmittingCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.STREAMING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.FORWARDING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.STOREANDFORWARD);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.STREAMING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.FORWARDING);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.STOREANDFORWARD);
                }
                if (mUnitStatusOnlineCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.IDLE);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.ONLINE);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.IDLE);
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.ONLINE);
                }
                if (mUnitStatusOfflineCheckbox.isChecked()) {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).add(UnitStatus.OFFLINE);
                } else {
                    ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).remove(UnitStatus.OFFLINE);
                }

                mAdapter.getFilter().filter(null);

            }
        });
        // Runs after all listeners are set; the filtering pass also calls it, so the map is filled
        // before any criterion is read.
        resetFilters();
        return view;
    }

    /**
     * Registers the observer before requesting a refresh, so the response to that refresh reaches
     * this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        progressBar.setVisibility(View.VISIBLE);

        // Start listening events
        if (mObserver != null) {
            resourcesManager.registerObserver(mObserver);
        }
        startRefreshingPage();
    }

    /**
     * Unregisters the observer set in onResume, so the manager stops calling into the fragment
     * once it is paused.
     */
    @Override
    public void onPause() {
        // Stop listening events
        resourcesManager.unregisterObserver(mObserver);

        super.onPause();
    }

    /**
     * Ignores a group without a unit list. Otherwise it copies the list and sorts the copy with
     * UnitStatusComparator, leaving the group's own list in its order, then passes it to the
     * adapter, which re-applies the current filters. The header shows the label string, a space,
     * then the group name.
     */
    private void updateUI(Group responseGroup) {
        if(responseGroup.getUnitList() == null)
            return;

        ArrayList<Unit> unitList = new ArrayList<>(responseGroup.getUnitList());
        Collections.sort(unitList, new UnitStatusComparator());
        mAdapter.updateUnits(unitList);
        mGroupName.setText(getString(R.string.unit_list_group_name) + " " + responseGroup.getGroupName());
    }

    /**
     * Only asks the manager to reload; unit list responses are handled in the observer's
     * onUnitListDataChanged.
     */
    private void startRefreshingPage() {
        resourcesManager.refreshUnitList();

    }

    /**
     * Builds a new dialog only when none exists or the last one is not resumed, so repeated
     * failures do not stack dialogs. Showing is skipped when getFragmentManager() returns null, as
     * it does when the fragment is not attached.
     */
    private void openCustomDialog() {
        if (dialog == null || !dialog.isResumed()) {

            dialog = CustomDialog.newInstance(getString(R.string.retrieve_unit_list_failed_title),
                getString(R.string.internet_connection_error_details),
                true, getString(R.string.ok_button), false, null);
            if(getFragmentManager() != null) {
                dialog.show(getFragmentManager(), TAG_DIALOG);
            }
        }
    }

    /**
     * One row showing the unit's name and status icon; the whole row is the click target.
     */
    private class UnitHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mUnitNameTextView;
        private ImageView mUnitStatusImageView;
        private Unit mUnit;

        UnitHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_item_unit, parent, false));
            mUnitNameTextView = itemView.findViewById(R.id.unit_name);
            mUnitStatusImageView = itemView.findViewById(R.id.unit_status);
            itemView.setOnClickListener(this);
        }

        /**
         * A null unit leaves the row's previous name and icon in place.
         */
        void bind(Unit unit) {
            mUnit = unit;
            if (mUnit == null)
                return;
            mUnitNameTextView.setText(mUnit.getUnitName());
            mUnitStatusImageView.setImageResource(mUnit.getUnitStatusIcon());
        }

        /**
         * Passes the selected unit's id on through QueryPreferences before starting the activity
         * built by UnitDetailsActivity.newIntent.
         */
        public void onClick(View v) {
            CustomLogging.logDebug(TAG, "Starting unit details with ID: " + mUnit.getUnitId());
            QueryPreferences.setUnitId(getActivity(), mUnit.getUnitId());
            Intent intent = UnitDetailsActivity.newIntent(getActivity());
            startActivity(intent);
        }

    }

    /**
     * Keeps the full list from the last update and the filtered list that drives the rows. Every
     * change to the data or to the criteria goes through unitsFilter, which computes a new
     * filtered list and swaps it in.
     */
    private class UnitAdapter extends RecyclerView.Adapter<UnitHolder> implements Filterable {
        private List<Unit> mUnitsFull;
        private List<Unit> mUnitsFiltered = new ArrayList<>();

        UnitAdapter(List<Unit> units) {
            updateUnits(units);
        }

        public UnitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new UnitHolder(layoutInflater, parent);
        }

        public void onBindViewHolder(UnitHolder holder, int position) {
            try {
                // An index past the filtered list's end is logged and the row is left as it was.
                holder.bind(mUnitsFiltered.get(position));
            } catch (IndexOutOfBoundsException e) {
                CustomLogging.logDebug(TAG, "Trying to bind on an item after list changed");
            }
        }

        public int getItemCount() {
            if (mUnitsFiltered != null) {
                return mUnitsFiltered.size();
            } else {
                return 0;
            }
        }

        /**
         * Copies the incoming list into mUnitsFull, then re-filters so the current criteria apply
         * to the new data. The constructor calls this too, so the first pass runs over an empty
         * list.
         */
        void updateUnits(List<Unit> units) {
            mUnitsFull = new ArrayList<>(units);
            getFilter().filter(null);
        }

        @Override
        public Filter getFilter() {
            return unitsFilter;
        }

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the main
         * thread.
         */
        private Filter unitsFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Refills emptied criteria sets and a missing name before any unit is matched.
                resetFilters();
                List<Unit> filteredList = new ArrayList<>();
                for (Unit unit : mUnitsFull) {
                    String filterName = ((String) filters.get(UnitListFilter.BY_NAME.name())).toLowerCase().trim();
                    // A unit is kept only when its category, its status and its name all match.
                    // The name test is a lowercase substring check against the trimmed query: "
                    // Cam " becomes "cam" and keeps a unit named "Front CAMera", and an empty
                    // query matches every name.
                    if (((HashSet<UnitCategory>) filters.get(UnitListFilter.BY_TYPE.name())).contains(unit.getUnitCategory())
                        && ((HashSet<UnitStatus>) filters.get(UnitListFilter.BY_STATUS.name())).contains(unit.getUnitStatus())
                        && unit.getUnitName().toLowerCase().contains(filterName)) {
                        filteredList.add(unit);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filteredList;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This runs on the main thread, which also lays out and binds the rows, so the list
                // the adapter reads is replaced here and not on the filter's worker thread.
                mUnitsFiltered.clear();
                mUnitsFiltered = (List<Unit>) results.values;
                // An empty result hides the RecyclerView and shows the empty-list text instead; a
                // non-empty result does the reverse.
                if (mUnitsFiltered.isEmpty()) {
                    mUnitListEmpty.setVisibility(View.VISIBLE);
                    mUnitRecyclerView.setVisibility(View.GONE);
                } else {
                    mUnitListEmpty.setVisibility(View.GONE);
                    mUnitRecyclerView.setVisibility(View.VISIBLE);
                }
                // Rebinds every row, since the new filtered list may differ from the old one at
                // any position.
                notifyDataSetChanged();
            }
        };
    }
}
