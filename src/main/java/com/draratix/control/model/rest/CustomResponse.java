package com.draratix.control.model.rest;

/**
 * Result handed from the REST and websocket layers to the observers: success flag, result code
 * and an optional payload (a Unit, Group, list or message, depending on the call).
 */
public class CustomResponse {

    private boolean mSuccess;
    private int mCode;
    private Object mObject;

    public CustomResponse(boolean success, int code, Object object) {
        mSuccess = success;
        mCode = code;
        mObject = object;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    @Override
    public String toString() {
        return "CustomResponse{" +
                "success=" + mSuccess +
                ", code=" + mCode +
                ", object=" + mObject +
                '}';
    }
}
