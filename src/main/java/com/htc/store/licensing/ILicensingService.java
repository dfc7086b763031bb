/*
 * Defines a Binder interface with a single call, checkLicense, plus the Stub and Proxy pair that
 * carries it between processes. A caller gets an ILicensingService from asInterface and calls
 * checkLicense. The Proxy writes the arguments into a Parcel and transacts. The service's Stub
 * subclass reads them back in the same order in onTransact and runs its own checkLicense. The call
 * returns nothing, so apart from a remote exception the only way back to the caller is the
 * listener binder sent with it.
 */
package com.htc.store.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicensingService extends IInterface
{
	public static abstract class Stub extends Binder implements ILicensingService
	{
		/**
		 * Both sides must use this same string: the Proxy writes it as the interface token and
		 * onTransact checks it. The methods below repeat it as literals, so changing it means
		 * changing every copy.
		 */
		private static final String DESCRIPTOR = "com.htc.store.licensing.ILicensingService";

		static final int TRANSACTION_checkLicense = (IBinder.FIRST_CALL_TRANSACTION + 0);

		/**
		 * Used when asInterface gets a binder from another process; each call is turned into a
		 * transact on mRemote.
		 */
		private static class Proxy implements ILicensingService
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

			public void checkLicense(long paramLong, String paramString1, String paramString2, ILicenseResultListener paramILicenseResultListener)
			            throws RemoteException
			{
				// Both parcels come from the pool and are recycled in the finally block, even when
				// transact or readException throws.
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try
				{
					// The write order (token, long, string, string, binder) must match the read
					// order in onTransact exactly.
					localParcel1.writeInterfaceToken("com.htc.store.licensing.ILicensingService");
					localParcel1.writeLong(paramLong);
					localParcel1.writeString(paramString1);
					localParcel1.writeString(paramString2);
					// A null listener is sent as a null binder rather than failing here.
					localParcel1.writeStrongBinder(paramILicenseResultListener != null ? paramILicenseResultListener.asBinder() : null);
					// Flags 0 makes the call synchronous, so this blocks until the service writes
					// its reply.
					this.mRemote.transact(Stub.TRANSACTION_checkLicense, localParcel1, localParcel2, 0);
					// Rethrows on this side any exception the service wrote into the reply.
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
				return "com.htc.store.licensing.ILicensingService";
			}
		}

		public Stub()
		{
			// Registering this object lets queryLocalInterface in the same process return it
			// directly, skipping parceling.
			attachInterface(this, "com.htc.store.licensing.ILicensingService");
		}

		public static ILicensingService asInterface(IBinder paramIBinder)
		{
			if (paramIBinder == null) { return null; }
			IInterface localIInterface = paramIBinder.queryLocalInterface("com.htc.store.licensing.ILicensingService");
			// Returns the local object for a same-process binder, otherwise wraps the binder in a
			// new Proxy.
			if ((localIInterface != null) && ((localIInterface instanceof ILicensingService))) { return (ILicensingService) localIInterface; }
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
					paramParcel2.writeString("com.htc.store.licensing.ILicensingService");
					return true;

				case TRANSACTION_checkLicense:
					// Throws if the token written by the caller is not this descriptor, so
					// mismatched clients are rejected before any argument is read.
					paramParcel1.enforceInterface("com.htc.store.licensing.ILicensingService");
					long l = paramParcel1.readLong();
					String str1 = paramParcel1.readString();
					String str2 = paramParcel1.readString();
					ILicenseResultListener localILicenseResultListener = ILicenseResultListener.Stub.asInterface(paramParcel1.readStrongBinder());
					checkLicense(l, str1, str2, localILicenseResultListener);
					// Lets the Proxy's readException return normally.
					paramParcel2.writeNoException();
					return true;
			}

		}
	}

	public void checkLicense(long paramLong, String paramString1, String versionCode, ILicenseResultListener paramILicenseResultListener)
	            throws RemoteException;

}
