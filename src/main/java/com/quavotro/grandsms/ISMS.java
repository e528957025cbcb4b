package com.quavotro.grandsms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the Grand SMS companion's SmsService. Both sides must agree on DESCRIPTOR and
 * on every transaction code. Blocked numbers travel joined with ",".
 */
public interface ISMS extends IInterface {
    String DESCRIPTOR = "com.quavotro.grandsms.ISMS";

    void enableSpeaker(boolean enabled) throws RemoteException;

    void enableSpeakerUI(boolean enabled) throws RemoteException;

    void enableVolumeSystem(boolean enabled) throws RemoteException;

    String getBlockedNumbers() throws RemoteException;

    int getCountUnread() throws RemoteException;

    long getTimeMillisBlockedNumbers() throws RemoteException;

    long getVersionCustomColors() throws RemoteException;

    long getVersionCustomLang() throws RemoteException;

    void reset() throws RemoteException;

    void sendMms(String value) throws RemoteException;

    void setBlockedNumbers(String phoneNumbers, long timeMillis) throws RemoteException;

    void setCustomColors(String value) throws RemoteException;

    void setCustomLang(String value) throws RemoteException;

    void setFontScale(float scale) throws RemoteException;

    void setPassword(String password) throws RemoteException;

    void setShowOptions(boolean showOptions) throws RemoteException;

    void setTrialExpired(boolean expired) throws RemoteException;

    void setVolumeLevel(int level) throws RemoteException;

    /**
     * Dispatches incoming transactions to the methods that the SMS service implements.
     */
    public abstract static class Stub extends Binder implements ISMS {
        /**
         * Transaction codes are the wire protocol: both sides must be built with the same numbers.
         */
        static final int TRANSACTION_enableSpeaker = 1;
        static final int TRANSACTION_enableSpeakerUI = 2;
        static final int TRANSACTION_enableVolumeSystem = 3;
        static final int TRANSACTION_getBlockedNumbers = 4;
        static final int TRANSACTION_getCountUnread = 5;
        static final int TRANSACTION_getTimeMillisBlockedNumbers = 6;
        static final int TRANSACTION_getVersionCustomColors = 7;
        static final int TRANSACTION_getVersionCustomLang = 8;
        static final int TRANSACTION_reset = 9;
        static final int TRANSACTION_sendMms = 10;
        static final int TRANSACTION_setBlockedNumbers = 11;
        static final int TRANSACTION_setCustomColors = 12;
        static final int TRANSACTION_setCustomLang = 13;
        static final int TRANSACTION_setFontScale = 14;
        static final int TRANSACTION_setPassword = 15;
        static final int TRANSACTION_setShowOptions = 16;
        static final int TRANSACTION_setTrialExpired = 17;
        static final int TRANSACTION_setVolumeLevel = 18;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from the same process returns the Stub itself, so
         * calls run directly without parceling. Any other binder is wrapped in a Proxy.
         */
        public static ISMS asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISMS) {
                return (ISMS) iin;
            }

            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User calls (FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION) must carry the interface token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Each case reads its arguments in the order the Proxy writes them, and writes
            // writeNoException before any result.
            switch (code) {
                case TRANSACTION_enableSpeaker: {
                    boolean enabled = 0 != data.readInt();
                    enableSpeaker(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enableSpeakerUI: {
                    boolean enabled = 0 != data.readInt();
                    enableSpeakerUI(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enableVolumeSystem: {
                    boolean enabled = 0 != data.readInt();
                    enableVolumeSystem(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBlockedNumbers: {
                    String result = getBlockedNumbers();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getCountUnread: {
                    int result = getCountUnread();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getTimeMillisBlockedNumbers: {
                    long result = getTimeMillisBlockedNumbers();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_getVersionCustomColors: {
                    long result = getVersionCustomColors();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_getVersionCustomLang: {
                    long result = getVersionCustomLang();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_reset: {
                    reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMms: {
                    String value = data.readString();
                    sendMms(value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBlockedNumbers: {
                    String phoneNumbers = data.readString();
                    long timeMillis = data.readLong();
                    setBlockedNumbers(phoneNumbers, timeMillis);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCustomColors: {
                    String value = data.readString();
                    setCustomColors(value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCustomLang: {
                    String value = data.readString();
                    setCustomLang(value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFontScale: {
                    float scale = data.readFloat();
                    setFontScale(scale);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPassword: {
                    String password = data.readString();
                    setPassword(password);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setShowOptions: {
                    boolean showOptions = 0 != data.readInt();
                    setShowOptions(showOptions);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTrialExpired: {
                    boolean expired = 0 != data.readInt();
                    setTrialExpired(expired);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVolumeLevel: {
                    int level = data.readInt();
                    setVolumeLevel(level);
                    reply.writeNoException();
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service lives in another process. The pooled Parcels are
         * recycled in finally, even when transact or readException throws.
         */
        private static class Proxy implements ISMS {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void enableSpeaker(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableSpeaker, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enableSpeakerUI(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableSpeakerUI, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enableVolumeSystem(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableVolumeSystem, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getBlockedNumbers() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBlockedNumbers, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCountUnread() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCountUnread, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getTimeMillisBlockedNumbers() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTimeMillisBlockedNumbers, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getVersionCustomColors() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersionCustomColors, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getVersionCustomLang() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersionCustomLang, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMms(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_sendMms, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBlockedNumbers(String phoneNumbers, long timeMillis) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(phoneNumbers);
                    data.writeLong(timeMillis);
                    mRemote.transact(Stub.TRANSACTION_setBlockedNumbers, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCustomColors(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_setCustomColors, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCustomLang(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_setCustomLang, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setFontScale(float scale) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(scale);
                    mRemote.transact(Stub.TRANSACTION_setFontScale, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPassword(String password) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(password);
                    mRemote.transact(Stub.TRANSACTION_setPassword, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setShowOptions(boolean showOptions) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(showOptions ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setShowOptions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTrialExpired(boolean expired) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(expired ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setTrialExpired, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVolumeLevel(int level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    mRemote.transact(Stub.TRANSACTION_setVolumeLevel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
