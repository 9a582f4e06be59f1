/*
 * Holds the five output flags reported for a channel and turns them into a single icon choice.
 * Each flag is false until its setter runs, and getChannelTypeDrawable reads them in a fixed order
 * of precedence.
 */
package com.draratix.control.model.entity;

import com.draratix.control.R;

public class ChannelOutput{

    /**
     "sdi": 0,
     "preview": 1,
     "cdn": 1,
     "forcedOutput": 0,
     "ndi": 0
     * *
     */

    private boolean sdi;
    private boolean preview;
    private boolean cdn;
    private boolean forcedOutput;
    private boolean ndi;

    public boolean isSdi() {
        return sdi;
    }

    public void setSdi(boolean sdi) {
        this.sdi = sdi;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isCdn() {
        return cdn;
    }

    public void setCdn(boolean cdn) {
        this.cdn = cdn;
    }

    public boolean isForcedOutput() {
        return forcedOutput;
    }

    public void setForcedOutput(boolean forcedOutput) {
        this.forcedOutput = forcedOutput;
    }

    public boolean isNdi() {
        return ndi;
    }

    public void setNdi(boolean ndi) {
        this.ndi = ndi;
    }

    @Override
    public String toString() {
        return "ChannelOutput{" +
                "sdi=" + sdi +
                ", preview=" + preview +
                ", cdn=" + cdn +
                ", forcedOutput=" + forcedOutput +
                ", ndi=" + ndi +
                '}';
    }

    /**
     * Checks run top to bottom and the first hit wins: preview beats everything, SDI together with
     * CDN or NDI gets the combined icon, then SDI alone, then any of CDN, NDI or forced output.
     * Example: sdi=1, ndi=1, preview=0 gives ic_ch_sdicdn; only forcedOutput=1 gives ic_ch_cdn;
     * all zero gives the question mark.
     */
    public int getChannelTypeDrawable() {
        if (preview) {
            return R.drawable.ic_ch_preview;
        }
        else if (sdi && (cdn || ndi)){
            return R.drawable.ic_ch_sdicdn;
        }
        else if (sdi){
            return R.drawable.ic_ch_sdi;
        }
        else if (cdn || ndi || forcedOutput){
            return R.drawable.ic_ch_cdn;
        }
        else {
            return R.drawable.ic_ch_questionmark;
        }
    }
}
