/*
 * Defines a Binder interface for calling a media listener in another process, with the marshalling
 * code for both ends. Callers turn an IBinder into an IPCMediaListener through Stub.asInterface.
 * They get the object itself when it is registered in this process, and a Proxy otherwise. Each
 * Proxy method writes the interface token and its arguments into a Parcel, sends them under a
 * fixed transaction code, and reads any exception and the result from the reply. Stub.onTransact
 * checks the token, reads the arguments in the same order, calls the concrete implementation and
 * writes the reply. Both ends must therefore agree on the codes and on the field order.
 */
package jp.co.brarara.callcontroller;

public interface IPCMediaListener extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    abstract class Stub extends android.os.Binder implements IPCMediaListener {
        /**
         * Interface token that every proxy request writes first and that enforceInterface checks;
         * a mismatch makes enforceInterface throw, so both ends must use exactly this string.
         */
        private static final java.lang.String DESCRIPTOR = "jp.co.brarara.callcontroller.IPCMediaListener";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it, so in-process callers skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPCMediaListener interface,
         * generating a proxy if needed.
         */
        public static IPCMediaListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only for a local binder registered under this
            // descriptor; calls on it then run directly with no Parcel involved.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPCMediaListener))) {
                return ((IPCMediaListener) iin);
            }
            // A remote binder gets a fresh Proxy on every call; nothing here caches it.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub itself is the binder handed to other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Codes not listed here fall through to the Binder superclass.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answered without enforcing the token, so a peer can ask which interface this
                    // binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                
                case TRANSACTION_stillAlive: {
                    // Must come before any read, because it consumes the token the proxy wrote
                    // ahead of the arguments.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.stillAlive();
                    // The reply header goes first because the proxy calls readException before it
                    // reads any result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                
                case TRANSACTION_onStopMedia: {
                    // code = 2
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.onStopMedia(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                
                case TRANSACTION_onStartMedia: {
                    // code = 3
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    jp.co.brarara.callcontroller.IPCEncodingInfo _arg1 = null;
                    // Presence flag written by the proxy: 1 means an IPCEncodingInfo follows, 0
                    // means null was passed and the next field is the IP string.
                    int _p1 = data.readInt();
                    if ((_p1 != 0)) {
                        _arg1 = jp.co.brarara.callcontroller.IPCEncodingInfo.CREATOR.createFromParcel(data);
                    }
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    boolean _result = this.onStartMedia(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and the proxy treats any non-zero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                
                case TRANSACTION_onPrepareMedia: {
                    // code = 4
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    jp.co.brarara.callcontroller.IPCEncodingInfo[] _arg1;
                    // Reads the count and elements written by writeTypedArray and yields null when
                    // the proxy sent a null array.
                    _arg1 = data.createTypedArray(jp.co.brarara.callcontroller.IPCEncodingInfo.CREATOR);
                    // Only the array length arrives (-1 for null). The stub allocates a zeroed
                    // array for the listener to fill, so a length of 2 gives {0, 0}. That array is
                    // written back after the result.
                    int _arg2_size = data.readInt();
                    int[] _arg2;
                    if (_arg2_size < 0) {
                        _arg2 = null;
                    }
                    else {
                        _arg2 = new int[_arg2_size];
                    }
                    boolean _result = this.onPrepareMedia(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    reply.writeIntArray(_arg2);
                    return true;
                }
                
                case TRANSACTION_onOfferedMedia: {
                    // code = 5
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    jp.co.brarara.callcontroller.IPCEncodingInfo _arg1 = null;
                    int _p1 = data.readInt();
                    if ((_p1 != 0)) {
                        _arg1 = jp.co.brarara.callcontroller.IPCEncodingInfo.CREATOR.createFromParcel(data);
                    }
                    boolean _result = this.onOfferedMedia(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_onUnregistered: {
                    // code = 6
                    data.enforceInterface(DESCRIPTOR);
                    this.onUnregistered();
                    reply.writeNoException();
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPCMediaListener {
            /**
             * The remote binder every transaction goes through; the proxy keeps no other state.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int stillAlive() throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that waits for the remote onTransact to
                    // finish.
                    mRemote.transact(Stub.TRANSACTION_stillAlive, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side before any result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onStopMedia(int localId, int mediaType) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(localId);
                    _data.writeInt(mediaType);
                    mRemote.transact(Stub.TRANSACTION_onStopMedia, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onStartMedia(
                int localId,
                jp.co.brarara.callcontroller.IPCEncodingInfo info,
                String ip,
                int port,
                int direction
            ) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(localId);
                    // Mirrors the stub's presence flag: 1 followed by the object, or 0 alone for
                    // null.
                    if ((info != null)) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeString(ip);
                    _data.writeInt(port);
                    _data.writeInt(direction);
                    mRemote.transact(Stub.TRANSACTION_onStartMedia, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean onPrepareMedia(
                int localId,
                jp.co.brarara.callcontroller.IPCEncodingInfo[] infos,
                int[] ports
            ) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(localId);
                    _data.writeTypedArray(infos, 0);
                    // A null array is sent as length -1, so the stub also passes null to the
                    // listener.
                    int length = (ports == null) ? -1 : ports.length;
                    _data.writeInt(length);
                    mRemote.transact(Stub.TRANSACTION_onPrepareMedia, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    // Copies the values the listener wrote into the caller's own array; this is
                    // how the port numbers reach the caller.
                    _reply.readIntArray(ports);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean onOfferedMedia(
                int localId,
                jp.co.brarara.callcontroller.IPCEncodingInfo info
            ) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(localId);
                    if ((info != null)) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onOfferedMedia, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onUnregistered() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onUnregistered, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * These codes select the matching stub case, so each value must be identical on both ends
         * and unique within the interface.
         */
        static final int TRANSACTION_stillAlive         = 1;
        static final int TRANSACTION_onStopMedia        = 2;
        static final int TRANSACTION_onStartMedia       = 3;
        static final int TRANSACTION_onPrepareMedia     = 4;
        static final int TRANSACTION_onOfferedMedia     = 5;
        static final int TRANSACTION_onUnregistered     = 6;

    }

    /**
     * This function checks if a listener is alive or not.
     */
    int stillAlive() throws android.os.RemoteException;

    /**
     * One-way in effect: the two ints go out and only the exception header comes back.
     */
    void onStopMedia(int localId, int mediaType) throws android.os.RemoteException;

    boolean onStartMedia(
            int localId,
            jp.co.brarara.callcontroller.IPCEncodingInfo info,
            String ip,
            int port,
            int direction
    ) throws android.os.RemoteException;

    /**
     * The listener fills the passed array with the local media port numbers,
     *     which are sent back to the caller.
     */
    boolean onPrepareMedia(
            int localId,
            jp.co.brarara.callcontroller.IPCEncodingInfo[] infos,
            int[] ports
    ) throws android.os.RemoteException;

    /**
     * info may be null; it is sent with the same presence flag as onStartMedia.
     */
    boolean onOfferedMedia(
            int localId,
            jp.co.brarara.callcontroller.IPCEncodingInfo info
    ) throws android.os.RemoteException;

    void onUnregistered() throws android.os.RemoteException;

}
