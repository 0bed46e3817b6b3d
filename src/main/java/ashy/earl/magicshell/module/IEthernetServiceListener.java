/*
 * Binder callback interface through which Ethernet availability, enable, link and connection-state
 * changes are delivered across processes. A receiver subclasses Stub and implements the four
 * methods; onTransact checks the interface token, unpacks one int argument and invokes the
 * matching method. A sender obtains the interface with asInterface, getting either the local
 * object in the same process or a Proxy that writes the token and argument into a Parcel and sends
 * a one-way transaction. Both sides must agree on DESCRIPTOR and on the transaction codes.
 */
package ashy.earl.magicshell.module;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings({"SpellCheckingInspection", "JavadocReference"})
public interface IEthernetServiceListener extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IEthernetServiceListener {
        private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IEthernetServiceListener";

        /**
         * The codes are FIRST_CALL_TRANSACTION plus 0 to 3. Proxy and onTransact share these
         * constants, so renumbering must change both ends together; a peer built with the old
         * numbers would invoke the wrong method.
         */
        static final int TRANSACTION_onAvailabilityChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onEnableChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onLinkStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onConnectStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IEthernetServiceListener interface,
         * generating a proxy if needed.
         */
        public static IEthernetServiceListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface returns the object
            // registered by attachInterface in the Stub constructor, so in-process calls skip
            // parceling; a remote binder yields null and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof IEthernetServiceListener) ? (IEthernetServiceListener) iin
                    : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the system's descriptor query; answering with
                // DESCRIPTOR lets callers verify which interface the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAvailabilityChanged:
                    // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR, so
                    // a caller of a different interface with matching codes is refused. Booleans
                    // travel as ints, so any nonzero value counts as true.
                    data.enforceInterface(DESCRIPTOR);
                    int isAvailable = data.readInt();
                    onAvailabilityChanged(isAvailable != 0);
                    return true;
                case TRANSACTION_onEnableChanged:
                    data.enforceInterface(DESCRIPTOR);
                    int isEnabled = data.readInt();
                    onEnableChanged(isEnabled != 0);
                    return true;
                case TRANSACTION_onLinkStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    int isLinked = data.readInt();
                    onLinkStateChanged(isLinked != 0);
                    return true;
                case TRANSACTION_onConnectStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The state int is passed through unchecked, so values outside the
                    // ETHER_STATE_* range still reach the implementation.
                    int connectState = data.readInt();
                    onConnectStateChanged(connectState);
                    return true;
            }
            // Unknown codes go to Binder.onTransact, which handles the remaining system
            // transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEthernetServiceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onAvailabilityChanged(boolean isAvailable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isAvailable) ? (1) : (0)));
                    // FLAG_ONEWAY with a null reply parcel means the call returns without waiting
                    // for the receiver, so no result or exception from the implementation comes
                    // back. Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    mRemote.transact(Stub.TRANSACTION_onAvailabilityChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onEnableChanged(boolean isEnable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isEnable) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_onEnableChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLinkStateChanged(boolean isLink) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isLink) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_onLinkStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onConnectStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onConnectStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    void onAvailabilityChanged(boolean isAvailable) throws RemoteException;

    void onEnableChanged(boolean isEnable) throws RemoteException;

    void onLinkStateChanged(boolean isLink) throws RemoteException;

    void onConnectStateChanged(@EthernetConfig.EthernetState int state) throws RemoteException;
}
