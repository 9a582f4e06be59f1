/*
 * Holds a return channel's name and its URL list by reference, with no copy; toString calls
 * toString on the list, so a null list throws there.
 */
package com.draratix.control.model.entity;

import java.util.List;

public class VideoReturnChannel {
    private String mName;
    private List<String> mUrls;

    public VideoReturnChannel(String name, List<String> urls) {
        mName = name;
        mUrls = urls;
    }

    public String getName() {
        return mName;
    }

    public List<String> getUrls() {
        return mUrls;
    }

    @Override
    public String toString() {
        return "VideoReturnChannel{" +
                "mName='" + mName + '\'' +
                ", mUrl='" + mUrls.toString() + '\'' +
                '}';
    }
}
