package com.htc.store.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.htc.store.licensing.util.AESObfuscator;
import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;
import com.htc.store.licensing.util.PreferenceObfuscator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Contains data related to a licensing request and methods to verify
 * and process the response.
 */
class LicenseValidator {
    private static final String TAG = "LicenseValidator";

    // Server response codes.
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;

    /**
     * Codes from 0x101 up are set locally rather than by the server. verify maps
     * ERROR_CONTACTING_SERVER to deny(-2), while the other two reach the default branch and give
     * deny(-11).
     */
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    private static final int ERROR_NON_MATCHING_UID = 0x103;

    /**
     * LOCAL_LICENSED (0xA00, 2560) marks a license held locally. It is verified like a server
     * LICENSED but is never saved again. The four codes after it map to deny -3, -5, -6 and -7.
     */
    private static final int LOCAL_LICENSED = 0xA00;
    private static final int NOT_SIGN_IN = LOCAL_LICENSED + 1;
    private static final int LICENSE_EXPIRED = LOCAL_LICENSED + 2;
    private static final int EXCEED_MAX_DEVICES = LOCAL_LICENSED + 3;
    private static final int EXCEED_MAX_DEVICES2 = LOCAL_LICENSED + 4;


    /**
     * The signature covers a SHA-1 digest of signedData's bytes in the platform default charset,
     * checked with the given RSA public key.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The licenseName is appended to this prefix, so the constructor and clearCache reach the same
     * file only when given the same name.
     */
    private static final String PREFS_FILE = "viveport.license.";

    /**
     * Not final because verifyCache and verifyTestApp replace it for the length of one check and
     * then put it back.
     */
    private LicenseCheckerCallbackExtented mCallback;
    private final int mNonce;
    private final String mAppId;
    private final String mDeviceId;
    private final String mVersionCode;
    private PreferenceObfuscator mPreferences;
    private final Context mContext;

    // app verify
    private boolean mIsVerifyPass = false;
    /**
     * These three, and mIsVerifyPass, are written only by verifyForViveportSDK (and by the two
     * methods that call it) and are read back through the getters.
     */
    private String mRawMessage = "";
    private String mSignedData = "";
    private String mSignature = "";

    LicenseValidator(LicenseCheckerCallbackExtented callback, int nonce, String appId, String deviceId, String versionCode, String licenseName, Context context) {
        mCallback = callback;
        mNonce = nonce;
        mAppId = appId;
        mDeviceId = deviceId;
        mVersionCode = versionCode;
        mContext = context;
        // Initialize the SharedPreferences.
        byte[] SALT = mAppId.getBytes();
        SALT = Arrays.copyOf(SALT, SALT.length / 2);
        AESObfuscator obfuscator = new AESObfuscator(SALT, mContext.getPackageName(), mDeviceId);
        // MODE_PRIVATE keeps the file to this app's uid. There is one file per license name, and
        // inside it one entry per app id.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE + licenseName,
                Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
    }

    /**
     * Clear the entire DRM cache.
     *
     * @param context
     */
    public static void clearCache(Context context, String licenseName) {
        Log.d(TAG, "clearCache: " + licenseName);
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE + licenseName,
                Context.MODE_PRIVATE);
        // commit() writes synchronously, and its boolean result is ignored here.
        sp.edit().clear().commit();
    }

    public String getAppId() {
        return mAppId;
    }

    public LicenseCheckerCallback getCallback() {
        return mCallback;
    }

    public int getNonce() {
        return mNonce;
    }

    public String getRawMessage() {
        return mRawMessage;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSignedData() {
        return mSignedData;
    }

    public boolean getVerifyPass() {
        return mIsVerifyPass;
    }


    public String getVersionCode() {
        return mVersionCode;
    }

    private void handleApplicationError(int code) {
        mCallback.applicationError(code);
    }

    private void handleInvalidResponse() {
        // -1 is also what verify sends for NOT_LICENSED, so the adapter reports a bad signature or
        // bad data the same way as "not owner".
        mCallback.deny(-1);
    }


    private boolean isTestAppId() {
        // This fixed id gets its own device and time checks in verify and is never written to the
        // cache.
        return mAppId.equals("bd67b286-aafc-449d-8896-bb7e9b351876");
    }


    private String[] loadFromCache() {
        // An absent or empty entry means nothing is cached, and verifyCache then returns false.
        String license = mPreferences.getString(mAppId, null);
        if (license == null || license.isEmpty()) {
            return null;
        }

        // split drops trailing empty strings, so a value like "lic\n" gives one field and is
        // rejected like any count other than two.
        String[] fields = license.split("\n"); //order: encodedLicense, signature
        int fieldCount = fields.length;
        if (fieldCount != 2) {
            Log.w(TAG, "wrong  license cache field#" + fieldCount);
            return null;
        }
        Log.d(TAG, "loadFromCache OK");
        return fields;
    }

    private void saveToCache(String encodedLicense, String signature) {
        if (isTestAppId()) {
            return;
        }
        // Only the encoded license is stored, not the full signed text. verifyCache rebuilds that
        // text from the current app and device id, so the signature holds only if those match what
        // was signed.
        mPreferences.putString(mAppId, encodedLicense + "\n" + signature);
        mPreferences.commit();
    }

    /**
     * Validation runs only for LOCAL_LICENSED, LICENSED and LICENSED_OLD_KEY; any other code goes
     * straight to the switch with data still null. Each failed check calls handleInvalidResponse
     * once and returns early.
     */
    public void verify(PublicKey publicKey, int responseCode, String signedData, String signature) {
        Log.d(TAG, "responseCode = 0x" + Integer.toHexString(responseCode));
        ResponseData data = null;

        // Check if signature is valid
        if (responseCode == LOCAL_LICENSED || responseCode == LICENSED || responseCode == LICENSED_OLD_KEY) {
            // Need to parse signedData before for the following verifications
            String reason = "Could not Base64-decode signature.";
            try {
                // Use app key publicKey to verify the signed data
                Signature sig;
                sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                sig.initVerify(publicKey);
                sig.update(signedData.getBytes());
                // Base64.decode can throw Base64DecoderException, which is caught below with the
                // first reason text. After a successful check, reason is changed so a later parse
                // failure logs the second text.
                if (!sig.verify(Base64.decode(signature))) {
                    Log.e(TAG, "Signature verification failed." + signedData);
                    handleInvalidResponse();
                    return;
                }
                reason = "Could not parse response.";
            } catch (NoSuchAlgorithmException e) {
                // This can't happen on an Android compatible device.
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                // A key that cannot be used reports applicationError(5), which the adapter turns
                // into 90001 "license verification fail".
                handleApplicationError(ERROR_OVER_QUOTA);
                return;
            } catch (SignatureException e) {
                throw new RuntimeException(e);
            } catch (Base64DecoderException e) {
                Log.e(TAG, reason);
                handleInvalidResponse();
                return;
            }
            try {
                // parse throws IllegalArgumentException if there are not exactly three lines, the
                // Base64 is bad, or the JSON lacks issueTime or expirationTime.
                data = ResponseData.parse(signedData);
                Log.d(TAG, "ResponseData = " + data);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, reason);
                handleInvalidResponse();
                return;
            }

            // Verify app id.
            if (!data.appId.equals(mAppId)) {
                // The app id is the first line of the signed text and must equal the id this
                // validator was built for.
                reason = "AppId don't match.";
                Log.e(TAG, reason);
                handleInvalidResponse();
                return;
            }

            // Verify device id.
            if (isTestAppId()) {
                // test app id
                final long ISSUE_TIME = 1457595142601L;
                final long EXPIRATION_TIME = 1458225862601L;
                // For the test id, only a fixed device id and exact fixed issue and expiration
                // times are accepted, and the clock is not consulted.
                if (!data.deviceId.equals("vive1")) {
                    reason = "Test DeviceId don't match.";
                    Log.e(TAG, reason);
                    handleInvalidResponse();
                    return;
                }
                if (data.issueTime != ISSUE_TIME || data.expirationTime != EXPIRATION_TIME) {
                    reason = "invalid test time : " + data;
                    Log.e(TAG, reason);
                    handleInvalidResponse();
                    return;
                }
            } else {
                // The device id is compared only below Android 8.0 (API 26); on O and later, any
                // device id in the signed text passes this step.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (!data.deviceId.equals(mDeviceId)) {
                        reason = "DeviceId don't match.";
                        Log.e(TAG, reason);
                        handleInvalidResponse();
                        return;
                    }
                }
                // A three-minute slack (180000 ms) applies at both ends. For example, with
                // issueTime 1000000 and expirationTime 5000000, a now from 820000 to 5180000 is
                // accepted.
                final long PERMITTED_INTERVAL = 3 * 60 * 1000L;
                long now = System.currentTimeMillis();
                if (now < data.issueTime - PERMITTED_INTERVAL || now > data.expirationTime + PERMITTED_INTERVAL) {
                    reason = "invalid time : " + data + ". now = " + now;
                    Log.e(TAG, reason);
                    handleInvalidResponse();
                    return;
                }
            }
        }


        // Return result
        switch (responseCode) {
            // Both licensed server codes save the result and then fall through to LOCAL_LICENSED's
            // allow. data is set here because validation above parsed it. LOCAL_LICENSED itself
            // skips the save.
            case LICENSED_OLD_KEY:
            case LICENSED:
                // Cache result if OK
                saveToCache(data.encodedLicense, signature);
            case LOCAL_LICENSED:
                if (data == null) {
                    data = new ResponseData();
                }
                mCallback.allow(data);
                break;
            case NOT_LICENSED:
                mCallback.deny(-1);
                break;
            case ERROR_NOT_MARKET_MANAGED: {
                Log.w(TAG, "ERROR_INVALID_APP_ID : " + mAppId);
                // The adapter maps 307 to 43202 "app not exists".
                handleApplicationError(307);
                break;
            }
            case ERROR_SERVER_FAILURE: {
                String logMessage = "An error has occurred on the licensing server.";
                Log.w(TAG, logMessage);
                // Server failure, over quota and contacting errors all send -2, which the adapter
                // reports as 50004 "Cannot connect server".
                mCallback.deny(-2);
                break;
            }
            case ERROR_OVER_QUOTA: {
                String logMessage = "Licensing server is refusing to talk to this device, over quota.";
                Log.w(TAG, logMessage);
                mCallback.deny(-2);
                break;
            }
            case ERROR_CONTACTING_SERVER: {
                String logMessage = "Error contacting licensing server.";
                Log.w(TAG, logMessage);
                mCallback.deny(-2);
                break;
            }
            case NOT_SIGN_IN:
                mCallback.deny(-3);
                break;
            case LICENSE_EXPIRED:
                Log.w(TAG, "license expired");
                mCallback.deny(-5);
                break;
            case EXCEED_MAX_DEVICES:
                Log.w(TAG, "exceed maximum allowed devices");
                mCallback.deny(-6);
                break;
            case EXCEED_MAX_DEVICES2:
                Log.w(TAG, "exceed maximum allowed devices (infinity subscription)");
                mCallback.deny(-7);
                break;
            default:
                Log.e(TAG, "Unknown response code ( " + responseCode + " ) for license check.");
                // Any code not listed here, including ERROR_INVALID_PACKAGE_NAME and
                // ERROR_NON_MATCHING_UID, ends as deny(-11), shown by the adapter as 50003.
                mCallback.deny(-11);
                break;
        }

    }

    /**
     * Returns true only if the cached entry passes every check in verify. The caller's callback is
     * never invoked; the parsed data is left in AllowLicenseCheckerCallback.sData.
     */
    public boolean verifyCache(PublicKey publicKey) {
        String[] fields = loadFromCache();
        if (fields == null) {
            return false;
        }

        LicenseCheckerCallbackExtented originalCallback = mCallback;
        AllowLicenseCheckerCallback allowCallback = new AllowLicenseCheckerCallback();
        mCallback = allowCallback;

        // The rebuilt text has the same three-line order ResponseData.parse expects: app id,
        // device id, encoded license.
        mSignedData = mAppId + "\n" + mDeviceId + "\n" + fields[0];
        mSignature = fields[1];

        // The first call only records the signature result and decoded license for the getters.
        // The second call decides allow or deny through the swapped callback.
        verifyForViveportSDK(publicKey, LOCAL_LICENSED, mSignedData, mSignature);
        verify(publicKey, LOCAL_LICENSED, mSignedData, mSignature);

        mCallback = originalCallback;
        Log.i(TAG, "verifyCache = " + allowCallback.mAllow);
        return allowCallback.mAllow;
    }

    /**
     * Records state and calls no callback. mIsVerifyPass ends true only for a licensed code whose
     * signature verifies and whose third line decodes. A failed parse leaves mRawMessage at its
     * previous value.
     */
    public void verifyForViveportSDK(PublicKey publicKey, int responseCode, String signedData, String signature) {
        mSignedData = signedData;
        mSignature = signature;

        // Check if signature is valid
        if (responseCode == LOCAL_LICENSED || responseCode == LICENSED || responseCode == LICENSED_OLD_KEY) {
            // Starts as true so that any failed signature step only has to clear it.
            mIsVerifyPass = true;
            // Need to parse signedData before for the following verifications
            try {
                // Use app key publicKey
                Signature sig;
                sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                sig.initVerify(publicKey);
                sig.update(signedData.getBytes());
                if (!sig.verify(Base64.decode(signature))) {
                    Log.e(TAG, "Signature verification failed." + signedData);
                    mIsVerifyPass = false;
                }
            } catch (Exception e) {
                mIsVerifyPass = false;
            }

            try {
                mRawMessage = ResponseData.parseRaw(signedData);
                // Returning here keeps the signature result. Falling through, for a non-licensed
                // code or a parse error, forces false.
                return;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not parse response.");
            }
        }

        mIsVerifyPass = false;
    }

    /**
     * Runs only for the fixed test app id. It checks the built-in signed text and signature
     * against the given key through the same two calls verifyCache uses.
     */
    public boolean verifyTestApp(PublicKey publicKey) {
        if (!isTestAppId()) {
            return false;
        }

        LicenseCheckerCallbackExtented originalCallback = mCallback;
        AllowLicenseCheckerCallback allowCallback = new AllowLicenseCheckerCallback();
        mCallback = allowCallback;

        mSignedData = mAppId + "\n" + "vive1" + "\n" + "eyJpc3N1ZVRpbWUiOjE0NTc1OTUxNDI2MDEsImV4cGlyYXRpb25UaW1lIjoxNDU4MjI1ODYyNjAxfQ==";
        mSignature = "lzIP1Oou/fNyoWaf2EKox2JE89diiPcj2v7CiclXziPgoVCLrS9cy7tbLGB6LyN1FuoWlPGzzyTvBFhX0YS4lFGFQLLCmW0LQdtCPR+7MQOv4GLfPosq+t4XXJduPxYSD45y8UBis9MFD+1Oom8cGSajg0wK2wONa0vr/3WTLjk=";

        verifyForViveportSDK(publicKey, LOCAL_LICENSED, mSignedData, mSignature);
        verify(publicKey, LOCAL_LICENSED, mSignedData, mSignature);

        mCallback = originalCallback;
        Log.i(TAG, "verifyTestApp = " + allowCallback.mAllow);
        return allowCallback.mAllow;
    }


    /**
     * mAllow becomes true only when an allow method runs. deny and applicationError do nothing, so
     * any failure leaves it false. sData is static and holds the last allowed data from any
     * instance.
     */
    static class AllowLicenseCheckerCallback implements LicenseCheckerCallbackExtented {

        public boolean mAllow = false;
        public static ResponseData sData;

        @Override
        public void allow() {
            Log.e(TAG, "AllowLicenseCheckerCallback.allow(): should not happen! pass an empty ResponseData.");
            // Forwards an empty ResponseData so that mAllow and sData are set the same way as a
            // normal allow.
            allow(new ResponseData());
        }

        @Override
        public void allow(ResponseData data) {
            mAllow = true;
            sData = data;
        }

        @Override
        public void deny(int code) {
        }

        @Override
        public void applicationError(int errorCode) {
        }
    }
}
