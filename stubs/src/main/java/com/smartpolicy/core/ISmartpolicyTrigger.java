// Stand-in for the phone's smart-policy trigger interface (client side, as TriggerPeek uses it):
// trigger(key, value) hands one event to the smart-policy service. AIDL-style Stub/Proxy.
package com.smartpolicy.core;

/**
 * Carries one call, trigger(key, value), which returns nothing: Stub.asInterface returns the local
 * object for a Stub made in this process and otherwise wraps it in Proxy, which writes the token,
 * key and value in that order, and Stub.onTransact reads them back in the same order, so both
 * sides must change together.
 */
public interface ISmartpolicyTrigger extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.smartpolicy.core.ISmartpolicyTrigger {

        private static final java.lang.String DESCRIPTOR = "com.smartpolicy.core.ISmartpolicyTrigger";

        static final int TRANSACTION_trigger = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.smartpolicy.core.ISmartpolicyTrigger asInterface(android.os.IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            android.os.IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof com.smartpolicy.core.ISmartpolicyTrigger))) {
                return ((com.smartpolicy.core.ISmartpolicyTrigger) iIn);
            }
            return new com.smartpolicy.core.ISmartpolicyTrigger.Stub.Proxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_trigger: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    this.trigger(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        private static class Proxy implements com.smartpolicy.core.ISmartpolicyTrigger {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void trigger(java.lang.String key, java.lang.String value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_trigger, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void trigger(java.lang.String key, java.lang.String value) throws android.os.RemoteException;
}
