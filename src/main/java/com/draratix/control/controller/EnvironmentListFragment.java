/*
 * Shows the stored environments in a vertical list where tapping a row makes it the one in use,
 * its edit icon or the add button opens the details screen, and a right-side swipe action asks
 * before deleting. The ResourcesManager singleton is the source of truth: updateUI reloads its
 * list into the adapter on creation, on every resume and after each deletion. Both selecting and
 * deleting copy the manager's in-use environment (its luc and title) into QueryPreferences, so
 * saved preferences follow the manager.
 */
package com.draratix.control.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.R;
import com.draratix.control.model.database.Environment;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

import java.util.List;

public class EnvironmentListFragment extends Fragment {

    private RecyclerView mEnvironmentRecyclerView;
    private EnvironmentAdapter mAdapter;
    public static final String TAG = "EnvironmentListFragment";

    private ResourcesManager resourcesManager;


    public static EnvironmentListFragment newInstance() {
        return new EnvironmentListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The recycler view must be found and given its layout manager before updateUI, which is
        // called at the end of this method, attaches the adapter.
        View view = inflater.inflate(R.layout.fragment_environment_list, container, false);

        mEnvironmentRecyclerView = view.findViewById(R.id.environment_list_recycler_view);
        mEnvironmentRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The position passed in is the swiped row's adapter index; it is captured by the OK
        // listener and used only once the user confirms.
        final SwipeController swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {

                final CustomDialog dialog = CustomDialog.newInstance(getString(R.string.environment_delete), getString(R.string.environment_delete_details),
                        true, getString(R.string.yes_button), true, getString(R.string.cancel_button));

                // The cancel listener does nothing, so neither the manager nor the adapter is
                // changed.
                dialog.setCancelClickListner(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog.setOkClickListner(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The manager deletes first, then the same index is removed from the
                        // adapter's list and announced, so the row animates out before the full
                        // refresh below.
                        resourcesManager.deleteEnvironment(mAdapter.mEnvironments.get(position));
                        mAdapter.mEnvironments.remove(position);
                        mAdapter.notifyItemRemoved(position);
                        // Rows after the removed one shift down by one index, so they are marked
                        // changed to rebind with their new positions.
                        mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
                        // The in-use environment is read back from the manager after the deletion,
                        // so preferences store whatever the manager now reports as in use.
                        QueryPreferences.setEnvironment(DraraTixControlApplication.get(),
                                resourcesManager.getEnvironmentInUse().getLuc());
                        QueryPreferences.setEnvironmentTitle(DraraTixControlApplication.get(),
                                resourcesManager.getEnvironmentInUse().getTitle());
                        // Reloads the manager's list so the adapter matches the manager even if
                        // the local removal above did not.
                        updateUI();
                    }
                });

                // With no fragment manager the dialog is not shown and nothing is deleted.
                if (getFragmentManager() != null) {
                    dialog.show(getFragmentManager(), TAG);
                }
            }
        });
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(mEnvironmentRecyclerView);

        // The decoration's draw pass calls the swipe controller each time the list is redrawn, so
        // it can paint its swipe action over the rows.
        mEnvironmentRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });

        FloatingActionButton envAddButton = view.findViewById(R.id.environment_add_button);

        envAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No environment id is added to this intent, unlike the edit icon's, which the
                // details screen can use to tell a new environment from an existing one.
                Intent intent = EnvironmentDetailsActivity.newIntent(getActivity());
                startActivity(intent);
            }
        });

        // Set before updateUI, which reads the list from it; the swipe and click listeners only
        // run later, when the field is already set.
        resourcesManager = ResourcesManager.getInstance();

        updateUI();

        return view;
    }

    /**
     * The adapter is built once and later only has its list reference swapped;
     * notifyDataSetChanged then rebinds every visible row.
     */
    private void updateUI(){

        List<Environment> environmentList = resourcesManager.getEnvironmentList();

        if (mAdapter == null) {
            mAdapter = new EnvironmentAdapter(environmentList);
            mEnvironmentRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.updateEnvironments(environmentList);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up environments added or edited in EnvironmentDetailsActivity
        // while this screen was in the background.
        updateUI();
    }

    private class EnvironmentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Environment mEnvironment;
        private TextView mEnvironmentNameTextView;
        private ImageView mEnvironmentEditImageView;

        EnvironmentHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.list_item_environment, container, false));
            itemView.setOnClickListener(this);

            mEnvironmentNameTextView = itemView.findViewById(R.id.environment_title);
            mEnvironmentEditImageView = itemView.findViewById(R.id.environment_edit);
        }

        void bind(Environment environment) {
            mEnvironment = environment;
            mEnvironmentNameTextView.setText(mEnvironment.getTitle());
            // Holders are recycled, so both branches reset style and colour; otherwise a row that
            // once showed the in-use environment would stay bold and blue.
            if (mEnvironment.isInUse()) {
                mEnvironmentNameTextView.setTypeface(null, Typeface.BOLD);
                mEnvironmentNameTextView.setTextColor(Color.parseColor("#1287E2"));
            } else {
                mEnvironmentNameTextView.setTypeface(null, Typeface.NORMAL);
                mEnvironmentNameTextView.setTextColor(Color.parseColor("#FFFFFF"));
            }
            // Non-editable rows hide the icon with GONE, so it takes no space; the click listener
            // is only set for editable rows.
            if(mEnvironment.isEditable()) {
                mEnvironmentEditImageView.setVisibility(View.VISIBLE);
                mEnvironmentEditImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = EnvironmentDetailsActivity.newIntent(getActivity());
                        // The id of the environment bound to this holder at click time is passed,
                        // so the details screen edits that environment.
                        intent.putExtra(ControllerConstants.INTENT_EXTRA_ENVIRONMENT_ID, mEnvironment.getId());
                        startActivity(intent);
                    }
                });
            }
            else {
                mEnvironmentEditImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {

            // The environment is flagged locally and handed to the manager, whose in-use value is
            // then saved as luc and title before the host activity closes.
            mEnvironment.setInUse(true);
            resourcesManager.setEnvironmentInUse(mEnvironment);

            QueryPreferences.setEnvironment(DraraTixControlApplication.get(),
                    resourcesManager.getEnvironmentInUse().getLuc());
            QueryPreferences.setEnvironmentTitle(DraraTixControlApplication.get(),
                    resourcesManager.getEnvironmentInUse().getTitle());

            getActivity().finish();
        }
    }

    private class EnvironmentAdapter extends RecyclerView.Adapter<EnvironmentHolder> {

        private List<Environment> mEnvironments;

        EnvironmentAdapter(List<Environment> environments) {
            updateEnvironments(environments);
        }

        @Override
        public EnvironmentHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new EnvironmentHolder(layoutInflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(EnvironmentHolder environmentHolder, int i) {
            Environment environment = mEnvironments.get(i);
            environmentHolder.bind(environment);
        }

        @Override
        public int getItemCount() {
            if (mEnvironments != null) {
                return mEnvironments.size();
            } else {
                return 0;
            }
        }

        void updateEnvironments(List<Environment> environments) {
            mEnvironments = environments;
        }

        /**
         * Editable rows return 1 and others 0; onCreateViewHolder builds the same holder for both,
         * so the value only keeps their recycled holders in separate pools.
         */
        @Override
        public int getItemViewType(int position) {

            Environment item = mEnvironments.get(position);

            if (item.isEditable()) {
                return 1;
            }
            else return 0;
        }
    }
}
