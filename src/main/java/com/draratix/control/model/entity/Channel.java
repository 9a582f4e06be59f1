/*
 * Models one channel: a name, a replaceable id, a status and optional output flags, from which a
 * list icon is chosen. Whether the channel is virtual is fixed once at construction from the id,
 * and that choice sets both its starting status and how getChannelTypeDrawable picks the icon.
 */
package com.draratix.control.model.entity;

import com.draratix.control.R;

public class Channel {

    private String channelName;
    private String channelId;
    private final boolean isVirtual;
    private ChannelStatus status;
    private ChannelOutput channelOutput;

    public Channel(String name, String id) {
        channelName = name;
        channelId = id;
        // Case-sensitive substring test, so the id must be non-null; a later setChannelId does not
        // re-evaluate it.
        isVirtual = !channelId.contains("Boss");

        if (isVirtual) {
            status = ChannelStatus.IDLE;
        } else {
            status = ChannelStatus.UNKNOWN;
        }
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public ChannelStatus getStatus() {
        return status;
    }

    public void setStatus(ChannelStatus status) {
        this.status = status;
    }

    public ChannelOutput getChannelOutput() {
        return channelOutput;
    }

    public void setChannelOutput(ChannelOutput channelOutput) {
        this.channelOutput = channelOutput;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "channelName='" + channelName + '\'' +
                ", channelId='" + channelId + '\'' +
                ", isVirtual=" + isVirtual +
                ", status=" + status +
                '}';
    }

    /**
     * Virtual channels always get the preview icon; others defer to their output, with a question
     * mark until one is set.
     */
    public int getChannelTypeDrawable() {
        if (isVirtual){
            return R.drawable.ic_ch_preview;
        }
        else {
            if (channelOutput == null) {
                return R.drawable.ic_ch_questionmark;
            }
            else {
                return channelOutput.getChannelTypeDrawable();
            }
        }
    }
}
