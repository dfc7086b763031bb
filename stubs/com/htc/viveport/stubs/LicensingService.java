package com.htc.viveport.stubs;

import android.os.RemoteException;

import com.htc.store.licensing.ILicenseResultListener;
import com.htc.store.licensing.ILicensingService;

/**
 * Stand-in for the licence service in each store package: it always refuses. Whatever it is
 * asked, it calls the listener back with NOT_LICENSED and no signed data.
 */
public class LicensingService extends ILicensingService.Stub {

    private static final int NOT_LICENSED = 0x1;

    @Override
    public void checkLicense(long nonce, String appId, String appKey,
            ILicenseResultListener listener) throws RemoteException {
        listener.verifyLicense(NOT_LICENSED, "", "");
    }
}
