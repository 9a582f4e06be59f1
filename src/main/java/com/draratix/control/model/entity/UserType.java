/*
 * Maps a user role string, compared exactly, to a role and whether that role may write; null or
 * any unknown string gives READ_ONLY, the only role without write permission.
 */
package com.draratix.control.model.entity;

public enum UserType {
    SUPER_USER   ("super-user", true),
    ADMIN        ("admin",     true),
    REGULAR      ("user",      true),
    READ_ONLY    ("read_only", false);

    private final String stringValue;

    public final boolean hasWritePermission;
    UserType(String stringValue, boolean hasWritePermission) {
        this.stringValue = stringValue;
        this.hasWritePermission = hasWritePermission;
    }

    public static UserType fromString(String type) {
        for(UserType t : UserType.values()) {
            if(t.stringValue.equals(type)) {
                return t;
            }
        }
        return READ_ONLY;
    }
}
