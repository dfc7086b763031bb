/*
 * Holds the fields of a signed license text and parses that text. The text is three
 * newline-separated lines: app id, device id, and Base64-encoded JSON. The JSON must have
 * issueTime and expirationTime and may have latestVersion and updateRequired. parse builds a
 * ResponseData, while parseRaw returns just the decoded JSON. Both report malformed input as
 * IllegalArgumentException.
 */
package com.htc.store.licensing;

import android.text.TextUtils;

import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains DRM data basically.
 */
public class ResponseData {
    /**
     * These defaults are what a new ResponseData() carries when LicenseValidator allows without
     * parsed data.
     */
    public String appId = "";
    public String deviceId = "";
    public int latestVersion = 0;
    public String encodedLicense = "";
    // DRM extra data.
    public long issueTime = 0;
    public long expirationTime = 0;
    public boolean updateRequired = false;
    private static final String TAG = "LicenseValidator";

    public static ResponseData parse(String content) {
        String[] fields = content.split("\n");
        // split drops trailing empty strings, so "a\nb\nc\n" still gives three fields, while
        // "a\n\nc" gives three with an empty device id.
        if (fields.length != 3) {
            throw new IllegalArgumentException("Wrong number of fields:" + fields.length);
        }

        String license;
        try {
            byte[] decoded = Base64.decode(fields[2]);
            // The bytes become text in the platform default charset before JSON parsing.
            license = new String(decoded);
        } catch (Base64DecoderException e) {
            throw new IllegalArgumentException("Wrong encoded licence data");
        }

        ResponseData response = new ResponseData();
        response.appId = fields[0];
        response.deviceId = fields[1];
        // The still-encoded form is kept so LicenseValidator can cache it and later rebuild the
        // signed text.
        response.encodedLicense = fields[2];
        try {
            JSONObject json = new JSONObject(license);
            response.issueTime = json.getLong("issueTime");
            response.expirationTime = json.getLong("expirationTime");
            // optional
            response.latestVersion = json.optInt("latestVersion");
            response.updateRequired = json.optBoolean("updateRequired");
            return response;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Wrong licence data");
        }
    }

    public static String parseRaw(String content) {
        String[] fields = content.split("\n");
        if (fields.length != 3) {
            throw new IllegalArgumentException("Wrong number of fields:" + fields.length);
        }
        String license;
        try {
            byte[] decoded = Base64.decode(fields[2]);
            license = new String(decoded);
            return license;
        } catch (Base64DecoderException e) {
            throw new IllegalArgumentException("Wrong encoded licence data");
        }
    }

    @Override
    public String toString() {
        // Puts a fixed mask in the device-id slot and omits the encoded license, so logged output
        // never shows either.
        return TextUtils.join("|",
                new Object[]{
                        appId, "xxxxx", latestVersion, issueTime, expirationTime,
                        updateRequired});
    }
}
