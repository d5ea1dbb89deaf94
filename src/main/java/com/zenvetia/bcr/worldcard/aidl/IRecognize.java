/*
 * Defines a Binder interface for starting, stopping and querying recognition across process
 * boundaries. A caller turns an IBinder into an IRecognize with Stub.asInterface. Inside the
 * owning process it gets the Stub itself; elsewhere it gets a Proxy that packs each call into a
 * Parcel with the interface token and a transaction code. The service's Stub subclass receives
 * that Parcel in onTransact, checks the token, runs the matching method and writes a reply for the
 * Proxy to unpack. Default answers every call without doing anything.
 */
package com.zenvetia.bcr.worldcard.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecognize extends IInterface {

    /**
     * The Proxy writes this token and onTransact checks it, so both sides must use the identical
     * string or every call is rejected.
     */
    String DESCRIPTOR = "com.zenvetia.bcr.worldcard.aidl.IRecognize";

    void startRecognize() throws RemoteException;

    void stopRecognize(boolean isAllStop) throws RemoteException;

    boolean isRecognize() throws RemoteException;

    abstract class Stub extends Binder implements IRecognize {

        /**
         * Calls are matched by these numbers, so caller and service must share this order;
         * renumbering breaks any peer built with the old order.
         */
        static final int TRANSACTION_startRecognize = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_stopRecognize = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isRecognize = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface skips the Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRecognize asInterface(IBinder binder) {
            // A null binder gives null rather than a Proxy wrapping nothing.
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IRecognize)) {
                return (IRecognize) iInterface;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry an interface token, and enforceInterface throws
            // when it does not match; system codes such as INTERFACE_TRANSACTION arrive without
            // one.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_startRecognize:
                    startRecognize();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopRecognize:
                    // The boolean travels as an int where nonzero means true, mirroring what
                    // Proxy.stopRecognize writes.
                    boolean isAllStop = data.readInt() != 0;
                    stopRecognize(isAllStop);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isRecognize:
                    boolean isRecognize = isRecognize();
                    // The no-exception marker goes first and the value second, the order in which
                    // Proxy.isRecognize reads them.
                    reply.writeNoException();
                    reply.writeInt(isRecognize ? 1 : 0);
                    return true;
                default:
                    // Codes not listed here go to Binder, which handles its own built-in codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRecognize {

            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startRecognize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a two-way call that blocks until the service has replied.
                    this.mRemote.transact(TRANSACTION_startRecognize, data, reply, 0);
                    // Rethrows on the caller's side an exception that the service wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Both Parcels are recycled in finally, even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopRecognize(boolean isAllStop) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isAllStop ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_stopRecognize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRecognize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isRecognize, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 written by onTransact.
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Default implementation for IRecognize.
     */
    class Default implements IRecognize {

        @Override
        public void startRecognize() throws RemoteException {
        }

        @Override
        public void stopRecognize(boolean isAllStop) throws RemoteException {
        }

        @Override
        public boolean isRecognize() throws RemoteException {
            // Reports false, and the two other calls do nothing, so a caller holding this object
            // sees recognition as never running.
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
