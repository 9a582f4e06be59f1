// Stand-in for the unserved Firebase Remote Config library (its pre-v20 API). fetch reads the
// values from the properties file named by the system property "remoteconfig.file" (key=value
// lines; no property means no values), activateFetched makes them the ones getString answers
// from, and a key without a value gives "", as Firebase does.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String FILE_PROPERTY = "remoteconfig.file";

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings mConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private Properties mFetched;
    private Properties mActive = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mConfigSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mConfigSettings);
    }

    /**
     * Reads the file on every call (the cache expiration is not kept); an unreadable file fails
     * the task.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        Properties values = new Properties();
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
        mFetched = values;
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        return mActive.getProperty(key, "");
    }
}
