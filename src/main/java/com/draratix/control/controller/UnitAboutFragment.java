/*
 * Shows read-only details of the current unit. onCreate takes the unit once from the
 * ResourcesManager singleton, and onCreateView inflates the layout and fills each value field from
 * it, using "-" for missing values. Uptime, given in seconds, is turned into an
 * hours:minutes:seconds string by a static helper.
 */
package com.draratix.control.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.manager.ResourcesManager;

public class UnitAboutFragment extends Fragment {

    private static final String TAG = "UnitAboutFragment";

    private Unit mUnit;

    public static UnitAboutFragment newInstance(){
        return new UnitAboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Captured once per fragment instance, so any view built later reuses this same unit.
        mUnit = ResourcesManager.getInstance().getCurrentUnit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_unit_about, container, false);

        TextView type = view.findViewById(R.id.unit_about_type_value);
        TextView serial_number = view.findViewById(R.id.unit_about_serial_number_value);
        TextView vic_type = view.findViewById(R.id.unit_about_vic_type_value);
        TextView vic_serial_number = view.findViewById(R.id.unit_about_vic_sn_value);
        TextView version = view.findViewById(R.id.unit_about_version_value);
        TextView uptime = view.findViewById(R.id.unit_about_uptime_value);
        TextView usage = view.findViewById(R.id.unit_about_usage_value);

        // With no current unit, the inflated layout is returned with its default text.
        if(mUnit != null){

            type.setText(mUnit.getUnitType().label);
            // An empty serial number or version is shown as "-"; the VIC fields below also treat
            // null that way.
            serial_number.setText("".equals(mUnit.getUnitSerialNumber())?"-":mUnit.getUnitSerialNumber());
            version.setText("".equals(mUnit.getUnitVersion())?"-":mUnit.getUnitVersion());

            vic_type.setText("".equals(mUnit.getVICType()) || mUnit.getVICType()==null?"-":mUnit.getVICType());
            vic_serial_number.setText("".equals(mUnit.getVICSerialNumber()) || mUnit.getVICSerialNumber()==null?"-":mUnit.getVICSerialNumber());
            uptime.setText(getHourFormatFromSeconds(mUnit.getUnitUptime()));
            usage.setText("-");

        }

        return view;
    }

    private static String getHourFormatFromSeconds(long uptime){
        // Zero uptime is shown as "-" instead of 0:0:0.
        if(0==uptime)
            return "-";

        // Example: 3725 s gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds,
        // returned as "1:2:5" with no zero padding.
        int hours = (int) (uptime/3600);
        int minutes = (int) (uptime%3600)/60;
        int seconds = (int) (uptime%60);

        return hours + ":" + minutes + ":" + seconds;
    }
}
