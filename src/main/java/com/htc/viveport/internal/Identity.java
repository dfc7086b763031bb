/*
 * Keeps the app id and app key in one shared, lazily created instance that the request builders
 * read. Both values start as empty strings.
 */
package com.htc.viveport.internal;

import android.text.TextUtils;

/**
 * A helper for managing app identity, include app id and app key.
 */
public class Identity {

    private static volatile Identity sInstance;
    private String mAppId = "";
    private String mAppKey = "";

    public static void clearInstance() {
        // Dropping the instance makes the next getInstance build a new one with both values empty
        // again.
        if (null != sInstance) {
            synchronized (Identity.class) {
                if (null != sInstance) {
                    sInstance = null;
                }
            }
        }
    }

    public static Identity getInstance() {
        if (null == sInstance) {
            synchronized (Identity.class) {
                if (null == sInstance) {
                    sInstance = new Identity();
                }
            }
        }
        return sInstance;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public Identity setAppId(String app_id) {
        // Null or empty input is ignored, so a setter can never clear a stored value. Both setters
        // return this, so calls can be chained.
        if (!(TextUtils.isEmpty(app_id))) {
            mAppId = app_id;
        }
        return this;
    }

    public Identity setAppKey(String app_key) {
        if (!(TextUtils.isEmpty(app_key))) {
            mAppKey = app_key;
        }
        return this;
    }

}
