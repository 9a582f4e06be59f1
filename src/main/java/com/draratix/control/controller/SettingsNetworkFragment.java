/*
 * Shows the network settings screen: a bandwidth-limit toggle with its value field, a
 * least-cost-bonding spinner and a data-monitoring choice among unlimited, per-hours and per-data.
 * The data-monitoring options act as a radio group built from label and check-image pairs.
 * enableDMUnlimited, enableDMPerHours and enableDMPerData each show one check mark, hide the other
 * two and enable only the spinner of the chosen option. Taps on the background or on the bandwidth
 * toggle hide the keyboard.
 */
package com.draratix.control.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.R;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

public class SettingsNetworkFragment extends Fragment {

    private static final String TAG = "SettingsNetworkFragment";

    private ResourcesManager mResourcesManager;

    private String mUnitID;

    private boolean mIsEditable;

    /**
     * Its selected state is the on/off value, and it also decides whether mBwLimitation accepts
     * input.
     */
    private ImageButton mBwLimitationButton;

    /**
     * Enabled only while mBwLimitationButton is selected; its window token is also used by
     * hideKeyboard.
     */
    private EditText mBwLimitation;

    private Spinner mLeastCostBondingSpinner;

    /**
     * Enabled only after the per-hours option is chosen.
     */
    private Spinner mDMPerHoursSpinner;

    /**
     * Enabled only after the per-data option is chosen.
     */
    private Spinner mDMPerDataSpinner;

    private ConstraintLayout mBaseLayout;

    private ArrayAdapter<CharSequence> mLeastCostBondingAdapter;

    private ArrayAdapter<CharSequence> mDataMonitoringAdapter;

    private Button mApplyButton;

    /**
     * Each label and its check image below select the same option, and the image's visibility
     * marks the chosen option.
     */
    private TextView mDMUnlimitedLabel;

    private TextView mDMPerHoursLabel;

    private TextView mDMPerDataLabel;

    private ImageView mDMUnlimitedImage;

    private ImageView mDMPerHoursImage;

    private ImageView mDMPerDataImage;

    @NonNull
    public static SettingsNetworkFragment newInstance() {
        return new SettingsNetworkFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView runs after onCreate and needs this manager to read the unit's status.
        mResourcesManager = ResourcesManager.getInstance();
        mUnitID = QueryPreferences.getUnitId(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Requires ResourcesManager to hold a current unit before the view is created. Any status
        // other than OFFLINE allows editing.
        mIsEditable = mResourcesManager.getCurrentUnit().getUnitStatus() != UnitStatus.OFFLINE;

        View view = inflater.inflate(R.layout.fragment_settings_network, container, false);
        mBaseLayout = view.findViewById(R.id.settings_network_layout);
        mApplyButton = view.findViewById(R.id.settings_network_apply);

        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(
                        DraraTixControlApplication.get(),
                        "The apply functionality is not yet implemented",
                        Toast.LENGTH_LONG)
                .show();
            }
        });

        mBwLimitationButton = view.findViewById(R.id.settings_network_bw_limitation_switch);
        mBwLimitation = view.findViewById(R.id.settings_network_bw_limitation_editview);

        mBaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // Bandwidth limiting starts in the on state.
        mBwLimitationButton.setSelected(true);

        // Each click flips the toggle and then matches the field's enabled state to it, so the
        // field can be edited only while limiting is on. The keyboard is hidden because the field
        // may have just become disabled.
        mBwLimitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBwLimitationButton.setSelected(!mBwLimitationButton.isSelected());
                mBwLimitation.setEnabled(mBwLimitationButton.isSelected());
                hideKeyboard();
            }
        });

        mLeastCostBondingSpinner = view.findViewById(R.id.settings_network_lcb_spinner);
        mDMPerHoursSpinner = view.findViewById(R.id.settings_network_data_monitoring_per_hours_spinner);
        mDMPerDataSpinner = view.findViewById(R.id.settings_network_data_monitoring_per_data_spinner);

        // createFromResource needs a Context, so the least-cost-bonding list is attached only
        // while the fragment has an activity.
        if (getActivity() != null) {
            mLeastCostBondingAdapter = ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.settingsNetworkLeastCostBonding,
                    R.layout.support_simple_spinner_dropdown_item);
            mLeastCostBondingAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            mLeastCostBondingSpinner.setAdapter(mLeastCostBondingAdapter);
        }

        // One adapter feeds both data-monitoring spinners, so they show the same choices but keep
        // separate selections. Both spinners start disabled until their option is picked.
        mDataMonitoringAdapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.mockupDataForSpinner,
                R.layout.support_simple_spinner_dropdown_item);
        mDataMonitoringAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        mDMPerHoursSpinner.setAdapter(mDataMonitoringAdapter);
        mDMPerHoursSpinner.setEnabled(false);
        mDMPerDataSpinner.setAdapter(mDataMonitoringAdapter);
        mDMPerDataSpinner.setEnabled(false);

        mDMUnlimitedLabel = view.findViewById(R.id.settings_network_data_monitoring_unlimited_label);
        mDMPerHoursLabel = view.findViewById(R.id.settings_network_data_monitoring_per_hours);
        mDMPerDataLabel = view.findViewById(R.id.settings_network_data_monitoring_per_data);
        mDMUnlimitedImage = view.findViewById(R.id.settings_network_data_monitoring_unlimited_checked);
        mDMPerHoursImage = view.findViewById(R.id.settings_network_data_monitoring_per_hours_checked);
        mDMPerDataImage = view.findViewById(R.id.settings_network_data_monitoring_per_data_checked);

        // The label and the image of each option call the same method, so tapping either one
        // selects the option.
        mDMUnlimitedLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDMUnlimited();
            }
        });

        mDMUnlimitedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDMUnlimited();
            }
        });

        mDMPerHoursLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDMPerHours();
            }
        });

        mDMPerHoursImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDMPerHours();
            }
        });

        mDMPerDataLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDMPerData();
            }
        });

        mDMPerDataImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDMPerData();
            }
        });

        // When the unit is offline this spinner cannot be changed.
        mLeastCostBondingSpinner.setEnabled(mIsEditable);

        return view;
    }

    /**
     * Unlimited takes no value, so both spinners are disabled and only its own check mark is
     * shown.
     */
    private void enableDMUnlimited() {
        mDMUnlimitedImage.setVisibility(View.VISIBLE);
        mDMPerHoursImage.setVisibility(View.INVISIBLE);
        mDMPerHoursSpinner.setEnabled(false);
        mDMPerDataImage.setVisibility(View.INVISIBLE);
        mDMPerDataSpinner.setEnabled(false);
    }

    /**
     * Only the per-hours spinner is enabled, so only the chosen option's value can be edited. For
     * example, switching from per-data to per-hours disables the per-data spinner and hides its
     * check mark.
     */
    private void enableDMPerHours() {
        mDMUnlimitedImage.setVisibility(View.INVISIBLE);
        mDMPerHoursImage.setVisibility(View.VISIBLE);
        mDMPerHoursSpinner.setEnabled(true);
        mDMPerDataImage.setVisibility(View.INVISIBLE);
        mDMPerDataSpinner.setEnabled(false);
    }

    /**
     * This mirrors enableDMPerHours, with the per-data spinner and check mark as the active pair.
     */
    private void enableDMPerData() {
        mDMUnlimitedImage.setVisibility(View.INVISIBLE);
        mDMPerHoursImage.setVisibility(View.INVISIBLE);
        mDMPerHoursSpinner.setEnabled(false);
        mDMPerDataImage.setVisibility(View.VISIBLE);
        mDMPerDataSpinner.setEnabled(true);
    }

    /**
     * Does nothing when the fragment has no activity or the input service is unavailable. The
     * token comes from the bandwidth field, which is the screen's text input.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mBwLimitation.getWindowToken(), 0);
            }
        }
    }
}
