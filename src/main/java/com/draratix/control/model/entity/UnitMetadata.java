/*
 * Holds descriptive metadata for a unit as nine text fields and two on/off flags. It carries no
 * logic: each setter stores its argument unchanged and each getter returns it. No value is
 * checked, trimmed or defaulted. The enabled flag and the prompt flag are independent, and neither
 * setter changes the other.
 */
package com.draratix.control.model.entity;

public class UnitMetadata {
    /**
     * The constructor assigns nothing, so every text field starts null, and reading one before its
     * setter runs returns null.
     */
    private String mMetadataUnitId;
    private String mMetadataCrewName;
    private String mMetadataEventName;
    private String mMetadataStoryId;
    private String mMetadataUsageTerms;
    private String mMetadataProvider;
    private String mMetadataReporter;
    private String mMetadataComments;
    private String mMetadataKeywords;
    /**
     * Both flags start false by Java default.
     */
    private boolean mMetadataEnabled;
    private boolean mMetadataPromptEnabled;

    private static final String TAG = "UnitMetadata";

    /**
     * Leaves every field at its Java default instead of filling empty strings as the interface
     * classes do.
     */
    public UnitMetadata() {
        //no-op
    }

    public String getMetadataUnitId() {
        return mMetadataUnitId;
    }

    public void setMetadataUnitId(String metadataUnitId) {
        this.mMetadataUnitId = metadataUnitId;
    }

    public String getMetadataCrewName() {
        return mMetadataCrewName;
    }

    public void setMetadataCrewName(String metadataCrewName) {
        this.mMetadataCrewName = metadataCrewName;
    }

    public String getMetadataEventName() {
        return mMetadataEventName;
    }

    public void setMetadataEventName(String metadataEventName) {
        this.mMetadataEventName = metadataEventName;
    }

    public String getMetadataStoryId() {
        return mMetadataStoryId;
    }

    public void setMetadataStoryId(String metadataStoryId) {
        this.mMetadataStoryId = metadataStoryId;
    }

    public String getMetadataUsageTerms() {
        return mMetadataUsageTerms;
    }

    public void setMetadataUsageTerms(String metadataUsageTerms) {
        this.mMetadataUsageTerms = metadataUsageTerms;
    }

    public String getMetadataProvider() {
        return mMetadataProvider;
    }

    public void setMetadataProvider(String metadataProvider) {
        this.mMetadataProvider = metadataProvider;
    }

    public String getMetadataReporter() {
        return mMetadataReporter;
    }

    public void setMetadataReporter(String metadataReporter) {
        this.mMetadataReporter = metadataReporter;
    }

    public String getMetadataComments() {
        return mMetadataComments;
    }

    public void setMetadataComments(String metadataComments) {
        this.mMetadataComments = metadataComments;
    }

    public String getMetadataKeywords() {
        return mMetadataKeywords;
    }

    public void setMetadataKeywords(String metadataKeywords) {
        this.mMetadataKeywords = metadataKeywords;
    }

    public boolean isMetadataEnabled() {
        return mMetadataEnabled;
    }

    /**
     * Does not clear or validate the text fields; they keep their values while the flag is false.
     */
    public void setMetadataEnabled(boolean metadataEnabled) {
        this.mMetadataEnabled = metadataEnabled;
    }

    public boolean isMetadataPromptEnabled() {
        return mMetadataPromptEnabled;
    }

    public void setMetadataPromptEnabled(boolean metadataPromptEnabled) {
        this.mMetadataPromptEnabled = metadataPromptEnabled;
    }

    /**
     * Unset text fields print as the word null inside quotes, for example
     * mMetadataCrewName='null'. An unset field therefore looks the same as one set to the text
     * "null".
     */
    @Override
    public String toString() {
        return "UnitMetadata{" +
                "mMetadataUnitId='" + mMetadataUnitId + '\'' +
                ", mMetadataCrewName='" + mMetadataCrewName + '\'' +
                ", mMetadataEventName='" + mMetadataEventName + '\'' +
                ", mMetadataStoryId='" + mMetadataStoryId + '\'' +
                ", mMetadataUsageTerms='" + mMetadataUsageTerms + '\'' +
                ", mMetadataProvider='" + mMetadataProvider + '\'' +
                ", mMetadataReporter='" + mMetadataReporter + '\'' +
                ", mMetadataComments='" + mMetadataComments + '\'' +
                ", mMetadataKeywords='" + mMetadataKeywords + '\'' +
                ", mMetadataEnabled=" + mMetadataEnabled +
                ", mMetadataPromptEnabled=" + mMetadataPromptEnabled +
                '}';
    }
}
