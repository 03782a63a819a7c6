/*
 * Defines a one-method Binder interface that carries a Map of event data between processes, using
 * the usual Stub and Proxy pair. asInterface gives back the local Stub when the binder is in the
 * same process and otherwise wraps it in a Proxy. The Proxy writes the interface token and the map
 * into a Parcel and makes a synchronous call. On the receiving side, the Stub checks the token,
 * reads the map back and calls the subclass's onEventCallback. Both sides must agree on DESCRIPTOR
 * and the transaction code.
 */
package com.mivarex.exlight.aidl;

public interface IExLightEventListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.mivarex.exlight.aidl.IExLightEventListener {

        private static final java.lang.String DESCRIPTOR = "com.mivarex.exlight.aidl.IExLightEventListener";

        static final int TRANSACTION_onEventCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub(){
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local implementation is returned directly, so same-process
         * calls skip parceling entirely.
         */
        public static com.mivarex.exlight.aidl.IExLightEventListener asInterface(android.os.IBinder iBinder){
            if ((iBinder == null)) {
                return null;
            }
            android.os.IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof com.mivarex.exlight.aidl.IExLightEventListener))) {
                return ((com.mivarex.exlight.aidl.IExLightEventListener) iIn);
            }
            return new com.mivarex.exlight.aidl.IExLightEventListener.Stub.Proxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onEventCallback:{
                    // Rejects the call unless the parcel starts with the token the Proxy wrote
                    // with writeInterfaceToken. The map is then read in the same order it was
                    // written.
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map _arg0;
                    _arg0 = data.readHashMap(getClass().getClassLoader());
                    this.onEventCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any code not handled above falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        private static class Proxy implements com.mivarex.exlight.aidl.IExLightEventListener {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onEventCallback(java.util.Map eventInfo) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(eventInfo);
                    // Flags 0 make the call wait for the reply. readException then rethrows any
                    // exception the remote side reported.
                    mRemote.transact(Stub.TRANSACTION_onEventCallback, _data, _reply, 0);
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onEventCallback(java.util.Map eventInfo) throws android.os.RemoteException;
}
