/*
 * Bridges SDK callbacks to native engine code. Each inner class implements one Api callback
 * interface and keeps the native callback pointers it was built with. On every callback it
 * forwards those pointers and the callback arguments, unchanged, to a matching native method. The
 * classes are inner rather than static, so an UnrealEngine instance must exist before any of them
 * can be constructed. Nothing here checks or frees the pointers.
 */
package com.htc.viveport.impl;

import com.htc.viveport.Api;

/**
 * A class for helping developer get more information to integrate to UE4 engine
 */
public class UnrealEngine {

    public class UE4StatusCallback implements Api.StatusCallback {
        /**
         * Opaque native address that is handed back with each result; Java never reads or changes
         * it after construction.
         */
        protected long mCppCallbackPtr;

        public UE4StatusCallback(long cppCallbackPtr) {
            mCppCallbackPtr = cppCallbackPtr;
        }

        @Override
        public void onResult(int i, String s) {
            NativeResultCallback(mCppCallbackPtr, i, s);
        }

        public native void NativeResultCallback(long cppCallbackPtr, int i, String s);
    }

    public class UE4StatusCallback2 implements Api.StatusCallback2 {
        protected long mCppCallbackPtrSuccess;
        /**
         * The two-pointer classes route success and failure to separate native targets, so a
         * caller may pass a different pointer for each outcome.
         */
        protected long mCppCallbackPtrFailure;

        public UE4StatusCallback2(long cppCallbackPtrSuccess, long cppCallbackPtrFailure) {
            mCppCallbackPtrSuccess = cppCallbackPtrSuccess;
            mCppCallbackPtrFailure = cppCallbackPtrFailure;
        }
        @Override
        public void onSuccess() {
            NativeSuccessCallback(mCppCallbackPtrSuccess);
        }

        @Override
        public void onFailure(int errorCode, String error) {
            NativeFailureCallback(mCppCallbackPtrFailure, errorCode, error);
        }

        public native void NativeSuccessCallback(long cppCallbackPtr);
        public native void NativeFailureCallback(long cppCallbackPtr, int errorCode, String error);
    }

    public class UE4LicenseChecker implements Api.LicenseChecker {
        protected long mCppCallbackPtrSuccess;
        protected long mCppCallbackPtrFailure;

        public UE4LicenseChecker(long cppCallbackPtrSuccess, long cppCallbackPtrFailure) {
            mCppCallbackPtrSuccess = cppCallbackPtrSuccess;
            mCppCallbackPtrFailure = cppCallbackPtrFailure;
        }

        @Override
        public void onSuccess(long expire_date, long purchased_date, int trial_period, boolean is_subscribed) {
            // The license fields are passed on in the order the Api callback delivers them, so the
            // native signature below must keep the same parameter order and types.
            NativeSuccessCallback(mCppCallbackPtrSuccess, expire_date, purchased_date, trial_period, is_subscribed);
        }

        @Override
        public void onFailure(int errorCode, String error) {
            NativeFailureCallback(mCppCallbackPtrFailure, errorCode, error);
        }

        public native void NativeSuccessCallback(long cppCallbackPtr, long expire_date,long purchased_date, int trial_period, boolean is_subscribed);
        public native void NativeFailureCallback(long cppCallbackPtr, int errorCode, String error);
    }

    public class UE4GetLicenseCallback implements Api.GetLicenseCallback {
        protected long mCppCallbackPtr;

        public UE4GetLicenseCallback(long cppCallbackPtr) {
            mCppCallbackPtr = cppCallbackPtr;
        }

        @Override
        public void onGetLicense(String base64, String signature) {
            // The license text and its signature are forwarded exactly as received; Java does not
            // decode or check them.
            NativeGetLicenseCallback(mCppCallbackPtr, base64, signature);
        }

        public native void NativeGetLicenseCallback(long cppCallbackPtr, String base64, String signature);
    }

}
