/*
 * Runs one license check against the license service of one package. checkAccess decodes the
 * base64 RSA key, makes a LicenseValidator with a random nonce, and answers at once when the test
 * app or the cache verifies. Otherwise it binds the service with a Connection, which on connect
 * calls checkLicense and passes itself as the listener. verifyLicense then unbinds and hands the
 * answer to the validator. mConnections holds the bound connections; unbind, checkAccess and
 * onDestroy change it under the object's lock. The getters read the validator of the latest
 * checkAccess.
 */
package com.htc.store.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.htc.store.licensing.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the license against the license service of one package: answers from the cache or the
 * test app when it can, else binds the service and hands its answer to a LicenseValidator.
 */
class _LicenseChecker
{
	private static final String TAG = "_LicenseChecker";

	/**
	 * One generator shared by every checker for the nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Context mContext;
	private final String mPackageName;
	private final String mAppId;
	private final String mAppKey;
	private final String mComponent;

	/**
	 * Replaced by each checkAccess; the getters answer "" or false while it is null.
	 */
	private LicenseValidator mValidator;
	/**
	 * Connections that were bound and not yet unbound.
	 */
	private final List<Connection> mConnections = new ArrayList<Connection>();

	/**
	 * @param appKey base64 X.509 RSA public key that verifies the license
	 * @param component class of the license service in packageName, or null to resolve it by action
	 */
	_LicenseChecker(Context context, String packageName, String appId, String appKey, String component)
	{
		mContext = context;
		mPackageName = packageName;
		mAppId = appId;
		mAppKey = appKey;
		mComponent = component;
	}

	/**
	 * One bound license service and the validator that its answer goes to.
	 */
	private class Connection extends ILicenseResultListener.Stub implements ServiceConnection
	{
		final LicenseValidator mConnValidator;
		final PublicKey mKey;

		Connection(LicenseValidator validator, PublicKey key)
		{
			mConnValidator = validator;
			mKey = key;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d(TAG, "onServiceConnected:" + name);
			try
			{
				// The Connection is itself the Stub, so the service's answer arrives on its
				// verifyLicense.
				ILicensingService.Stub.asInterface(service).checkLicense(mConnValidator.getNonce(), mAppId, mAppKey, this);
			}
			catch (RemoteException e)
			{
				Log.w(TAG, "RemoteException in checkLicense call.", e);
				// Unbinds before reporting, so a failed call does not leave the service bound.
				unbind(this);
				mConnValidator.getCallback().deny(LicenseCheckerPolling.DENY_RETRY);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.w(TAG, "Service unexpectedly disconnected:" + name);
		}

		@Override
		public void verifyLicense(int responseCode, String signedData, String signature)
		{
			Log.d(TAG, mPackageName + " verifyLicense responseCode = " + responseCode);
			// Unbinds first; unbind removes the connection from the list, so a second answer on it
			// does not unbind again.
			unbind(this);
			// Both verify methods get the same key and arguments, in this order.
			mConnValidator.verifyForViveportSDK(mKey, responseCode, signedData, signature);
			mConnValidator.verify(mKey, responseCode, signedData, signature);
		}
	}

	synchronized void checkAccess(LicenseCheckerCallbackExtented callback)
	{
		PublicKey key;
		try
		{
			// Any failure here, bad base64 or a key that is not RSA X.509, ends the check with an
			// error and binds nothing.
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mAppKey)));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Invalid public key", e);
			callback.applicationError(LicenseCheckerPolling.ERROR_INVALID_PUBLIC_KEY);
			return;
		}

		String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		LicenseValidator validator = new LicenseValidator(callback, RANDOM.nextInt(), mAppId, deviceId, mAppKey, mPackageName, mContext);
		mValidator = validator;
		// The cache is checked only when the test app does not verify; either one allows without
		// binding.
		if (validator.verifyTestApp(key) || validator.verifyCache(key))
		{
			callback.allow(LicenseValidator.AllowLicenseCheckerCallback.sData);
			return;
		}

		Intent intent = new Intent(ILicensingService.class.getName());
		// A given class name binds that exact component; without one the action is matched within
		// the package.
		if (mComponent != null) intent.setComponent(new ComponentName(mPackageName, mComponent));
		else intent.setPackage(mPackageName);
		Connection connection = new Connection(validator, key);
		try
		{
			// A refused bind denies with DENY_NO_SERVICE and the connection is not recorded.
			if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			{
				Log.w(TAG, "Could not bind to service of " + mPackageName);
				callback.deny(LicenseCheckerPolling.DENY_NO_SERVICE);
				return;
			}
			// Recorded only after a successful bind, so unbind and onDestroy unbind only what was
			// bound.
			mConnections.add(connection);
		}
		catch (SecurityException e)
		{
			// The SecurityException from bindService becomes an error answer; nothing is recorded.
			callback.applicationError(LicenseCheckerPolling.ERROR_MISSING_PERMISSION);
		}
	}

	private synchronized void unbind(Connection connection)
	{
		// remove returns false for a connection already unbound, so no connection is unbound
		// twice.
		if (mConnections.remove(connection))
		{
			mContext.unbindService(connection);
		}
	}

	void clearCache()
	{
		LicenseValidator.clearCache(mContext, mPackageName);
	}

	String getRawMessage()
	{
		return mValidator == null ? "" : mValidator.getRawMessage();
	}

	String getSignature()
	{
		return mValidator == null ? "" : mValidator.getSignature();
	}

	String getSignedData()
	{
		return mValidator == null ? "" : mValidator.getSignedData();
	}

	boolean getVerifyMessage()
	{
		return mValidator != null && mValidator.getVerifyPass();
	}

	synchronized void onDestroy()
	{
		// Unbinds every pending connection; a later verifyLicense then finds its connection gone
		// and skips the unbind.
		for (Connection connection : mConnections)
		{
			mContext.unbindService(connection);
		}
		mConnections.clear();
	}
}
