package com.draratix.control.model.rest;

import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitStatus;

import java.util.Comparator;

/**
 * Orders units by status in the unit list filter's groups: transmitting (streaming, forwarding,
 * store and forward) first, then idle/online, then offline (or no status); within a group by
 * name, ignoring case.
 */
public class UnitStatusComparator implements Comparator<Unit> {

    @Override
    public int compare(Unit first, Unit second) {
        int byStatus = rank(first.getUnitStatus()) - rank(second.getUnitStatus());
        if (byStatus != 0) {
            return byStatus;
        }
        String firstName = first.getUnitName() == null ? "" : first.getUnitName();
        String secondName = second.getUnitName() == null ? "" : second.getUnitName();
        return firstName.compareToIgnoreCase(secondName);
    }

    private static int rank(UnitStatus status) {
        if (status == null || status == UnitStatus.OFFLINE) {
            return 2;
        }
        return status == UnitStatus.IDLE || status == UnitStatus.ONLINE ? 1 : 0;
    }
}
