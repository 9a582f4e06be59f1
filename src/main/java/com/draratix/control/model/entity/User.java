package com.draratix.control.model.entity;

/**
 * The signed-in user. The type is null until the user's groups response is parsed.
 */
public class User {

    private final String mUsername;
    private final String mPassword;
    private UserType mType;

    public User(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setType(UserType type) {
        mType = type;
    }

    /**
     * Throws NullPointerException while the type is not known yet.
     */
    public boolean isReadOnly() {
        return !mType.hasWritePermission;
    }

    /**
     * No user type marks a PSG user, so this is always false.
     */
    public boolean isPSGUser() {
        return false;
    }

    /**
     * Leaves out the password.
     */
    @Override
    public String toString() {
        return "User{" +
                "username='" + mUsername + '\'' +
                ", type=" + mType +
                '}';
    }
}
