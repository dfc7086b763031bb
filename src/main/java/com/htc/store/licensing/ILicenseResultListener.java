/*
 * Binder interface with the single call verifyLicense(int, String, String), through which the
 * license service answers a check. Stub is the receiving side: onTransact checks the token, reads
 * the arguments and calls verifyLicense on the implementation. Proxy is the sending side and
 * writes the same arguments into a parcel. asInterface hands back the local object when the binder
 * lives in this process, and a Proxy otherwise.
 */
package com.htc.store.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The listener that the license service calls back with its answer to checkLicense.
 */
public interface ILicenseResultListener extends IInterface
{
	public static abstract class Stub extends Binder implements ILicenseResultListener
	{
		/**
		 * Both sides must use the same token: the proxy writes it and enforceInterface checks it.
		 */
		private static final String DESCRIPTOR = "com.htc.store.licensing.ILicenseResultListener";

		static final int TRANSACTION_verifyLicense = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements ILicenseResultListener
		{
			private IBinder mRemote;

			Proxy(IBinder paramIBinder)
			{
				this.mRemote = paramIBinder;
			}

			public IBinder asBinder()
			{
				return this.mRemote;
			}

			public void verifyLicense(int responseCode, String signedData, String signature)
			            throws RemoteException
			{
				// Request and reply parcels come from the pool and are recycled in finally, even
				// when transact throws.
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try
				{
					// Written in the order that onTransact reads: token, int, two strings.
					localParcel1.writeInterfaceToken(DESCRIPTOR);
					localParcel1.writeInt(responseCode);
					localParcel1.writeString(signedData);
					localParcel1.writeString(signature);
					// Flag 0 makes the call synchronous: it returns once the remote onTransact has
					// written its reply.
					this.mRemote.transact(Stub.TRANSACTION_verifyLicense, localParcel1, localParcel2, 0);
					// Rethrows an exception that the remote side wrote into the reply, and returns
					// normally after writeNoException.
					localParcel2.readException();
				}
				finally
				{
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
		}

		public Stub()
		{
			// Registers this object so that queryLocalInterface finds it, letting asInterface skip
			// the parcels in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static ILicenseResultListener asInterface(IBinder paramIBinder)
		{
			if (paramIBinder == null) { return null; }
			IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
			// A local implementation is called directly; any other binder is wrapped in a Proxy.
			if ((localIInterface != null) && ((localIInterface instanceof ILicenseResultListener))) { return (ILicenseResultListener) localIInterface; }
			return new Proxy(paramIBinder);
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
		            throws RemoteException
		{
			switch (paramInt1)
			{
				default:
					return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
				case INTERFACE_TRANSACTION:
					// Answers a request for the descriptor with the same token.
					paramParcel2.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_verifyLicense:
					// Throws SecurityException when the caller's token differs.
					paramParcel1.enforceInterface(DESCRIPTOR);
					// Read in the order the proxy writes: int, signed data, signature.
					int i = paramParcel1.readInt();
					String str1 = paramParcel1.readString();
					String str2 = paramParcel1.readString();
					verifyLicense(i, str1, str2);
					// Lets the proxy's readException return normally.
					paramParcel2.writeNoException();
					return true;
			}
		}
	}

	public void verifyLicense(int responseCode, String signedData, String signature)
	            throws RemoteException;
}
