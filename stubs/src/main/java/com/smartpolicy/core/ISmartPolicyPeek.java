// Stand-in for the phone's smart-policy peek interface (client side, as TriggerPeek uses it):
// peekService(name) hands out the binder of a named smart-policy service. AIDL-style Stub/Proxy.
package com.smartpolicy.core;

/**
 * Carries one call, peekService(name), which returns a binder: Stub.asInterface returns the local
 * object when the binder is a Stub made in this process and otherwise wraps it in Proxy, which
 * writes the descriptor token and the name into a Parcel, transacts, and reads back the binder
 * that Stub.onTransact wrote after checking the token.
 */
public interface ISmartPolicyPeek extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.smartpolicy.core.ISmartPolicyPeek {

        private static final java.lang.String DESCRIPTOR = "com.smartpolicy.core.ISmartPolicyPeek";

        static final int TRANSACTION_peekService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.smartpolicy.core.ISmartPolicyPeek asInterface(android.os.IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            android.os.IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof com.smartpolicy.core.ISmartPolicyPeek))) {
                return ((com.smartpolicy.core.ISmartPolicyPeek) iIn);
            }
            return new com.smartpolicy.core.ISmartPolicyPeek.Stub.Proxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_peekService: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    android.os.IBinder _result = this.peekService(_arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        private static class Proxy implements com.smartpolicy.core.ISmartPolicyPeek {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public android.os.IBinder peekService(java.lang.String name) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_peekService, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    android.os.IBinder peekService(java.lang.String name) throws android.os.RemoteException;
}
