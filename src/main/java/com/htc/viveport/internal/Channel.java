/*
 * Defines a one-method binder interface that sends a numbered message with a JSON string to
 * another process and gets a string back. Stub.asInterface turns an IBinder into a Channel. Across
 * processes the caller gets a Proxy, which packs the interface token, the message id and the JSON
 * into a Parcel. The receiving Stub's onTransact unpacks them in that same order, calls the
 * implementer's send and writes back the result.
 */
package com.htc.viveport.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Used for interprocess communication
 */
public interface Channel extends IInterface {

    String send(int messageId, String json) throws RemoteException;

    abstract class Stub extends Binder implements Channel {

        /**
         * Both Proxy.send and onTransact key on this code, so the two sides must agree on it.
         */
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;

        private static final String DESCRIPTOR = "com.htc.viveport.internal.Channel";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the caller and the implementer share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an Channel interface, generating a proxy if needed.
         */
        public static Channel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // When the binder lives in this process, the local object is returned and calls skip
            // Parcel marshalling; otherwise each asInterface call wraps it in a new Proxy.
            if (iin instanceof Channel) {
                return (Channel) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
          RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_send: {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                    // field is read. The reads that follow must stay in the order Proxy writes
                    // them.
                    data.enforceInterface(DESCRIPTOR);
                    int messageId = data.readInt();
                    String json = data.readString();
                    String retValue = send(messageId, json);
                    // Writes the no-exception marker that Proxy's readException consumes before it
                    // reads the result string.
                    reply.writeNoException();
                    reply.writeString(retValue);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements Channel {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * @param messageId  id of the message
             * @param jsonParams parameter string for the message
             * @return result string of the remote side
             */
            @Override
            public String send(int messageId, String jsonParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(messageId);
                    _data.writeString(jsonParams);
                    mRemote.transact(TRANSACTION_send, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both parcels return to the pool in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
