/*
 * Holds a group's id, owner inventory ids, and unit and channel lists, and gives a lookup of units
 * by id and a natural sort order. Only the id is set at construction; every other field is set
 * later, so the lists and name may be null.
 */
package com.draratix.control.model.entity;

import java.util.List;

/**
 * A group of units and channels. The name stays null until the group details are parsed.
 * Groups sort by name, ignoring case, with unnamed groups last, then by id.
 */
public class Group implements Comparable<Group> {

    private final String mGroupId;
    private String mGroupName;
    private String mOwnerInventoryId;
    private String mOwnerInventoryDBId;
    private List<Unit> mUnitList;
    private List<Channel> mChannelList;
    /**
     * Stored and returned only; callers decide when the group's details count as updated.
     */
    private boolean mDetailsUpdated;

    public Group(String groupId) {
        mGroupId = groupId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public String getOwnerInventoryId() {
        return mOwnerInventoryId;
    }

    public void setOwnerInventoryId(String ownerInventoryId) {
        mOwnerInventoryId = ownerInventoryId;
    }

    public String getOwnerInventoryDBId() {
        return mOwnerInventoryDBId;
    }

    public void setOwnerInventoryDBId(String ownerInventoryDBId) {
        mOwnerInventoryDBId = ownerInventoryDBId;
    }

    public List<Unit> getUnitList() {
        return mUnitList;
    }

    public void setUnitList(List<Unit> unitList) {
        mUnitList = unitList;
    }

    public List<Channel> getChannelList() {
        return mChannelList;
    }

    public void setChannelList(List<Channel> channelList) {
        mChannelList = channelList;
    }

    public boolean isDetailsUpdated() {
        return mDetailsUpdated;
    }

    public void setDetailsUpdated(boolean detailsUpdated) {
        mDetailsUpdated = detailsUpdated;
    }

    /**
     * @return the unit in the list with this id, or null when there is none.
     */
    public Unit getUnitWithId(String unitId) {
        // A null list or no match returns null, and null entries in the list are skipped.
        if (mUnitList != null) {
            for (Unit unit : mUnitList) {
                if (unit != null && unit.getUnitId().equals(unitId)) {
                    return unit;
                }
            }
        }
        return null;
    }

    @Override
    public int compareTo(Group other) {
        // With one name null, the named group sorts first; "beta" against null gives -1. With both
        // names null, the ids decide.
        if (mGroupName == null || other.mGroupName == null) {
            // At least one name is null here, so this reference test is true only when exactly one
            // of them is null.
            if (mGroupName != other.mGroupName) {
                return mGroupName == null ? 1 : -1;
            }
        } else {
            // Case is ignored, so "alpha" sorts before "Beta" and "ALPHA" ties with "alpha" until
            // the ids decide.
            int byName = mGroupName.compareToIgnoreCase(other.mGroupName);
            if (byName != 0) {
                return byName;
            }
        }
        // Ties are broken by id, so two groups compare as 0 only with equal ids and names equal
        // ignoring case, or both null.
        return mGroupId.compareTo(other.mGroupId);
    }

    @Override
    public String toString() {
        return "Group{" +
                "groupId='" + mGroupId + '\'' +
                ", groupName='" + mGroupName + '\'' +
                ", ownerInventoryId='" + mOwnerInventoryId + '\'' +
                ", ownerInventoryDBId='" + mOwnerInventoryDBId + '\'' +
                ", units=" + (mUnitList == null ? 0 : mUnitList.size()) +
                ", detailsUpdated=" + mDetailsUpdated +
                '}';
    }
}
