/*
 * Enumerates three unit-list filter choices, each holding a fixed string key.
 */
package com.draratix.control.model.entity;

public enum UnitListFilter {
    BY_STATUS("byStatus"),
    BY_TYPE("byType"),
    BY_NAME("byName");

    private final String name;

    UnitListFilter(String s) {
        name = s;
    }
}
