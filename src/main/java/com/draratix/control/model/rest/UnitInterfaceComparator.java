package com.draratix.control.model.rest;

import com.draratix.control.model.entity.UnitInterface;

import java.util.Comparator;

/**
 * Orders interfaces by type in InterfaceType's order (modem, LAN, Wi-Fi), unit interfaces before
 * Xtender ones, then by port.
 */
public class UnitInterfaceComparator implements Comparator<UnitInterface> {

    @Override
    public int compare(UnitInterface first, UnitInterface second) {
        int byType = first.getIfType().compareTo(second.getIfType());
        if (byType != 0) {
            return byType;
        }
        if (first.isXtenderInterface() != second.isXtenderInterface()) {
            return first.isXtenderInterface() ? 1 : -1;
        }
        return first.getPort().compareTo(second.getPort());
    }
}
