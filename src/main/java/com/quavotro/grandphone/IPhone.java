package com.quavotro.grandphone;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract of the Grand Phone companion's PhoneService. Both sides must agree on DESCRIPTOR
 * and on every transaction code. Blocked numbers travel joined with ","; a contact travels as
 * {number, name}.
 */
public interface IPhone extends IInterface {
    String DESCRIPTOR = "com.quavotro.grandphone.IPhone";

    int getContactPhotoProtocolVersion() throws RemoteException;

    int getContactShortcutProtocolVersion() throws RemoteException;

    void setBlockedNumbers(String phoneNumbers, long timeMillis) throws RemoteException;

    String getBlockedNumbers() throws RemoteException;

    void enableSpeaker(boolean enabled) throws RemoteException;

    void enableSpeakerIncomingCalls(boolean enabled) throws RemoteException;

    void enableSpeakerUI(boolean enabled) throws RemoteException;

    void enableVolumeSystem(boolean enabled) throws RemoteException;

    String[] findContactById(long id) throws RemoteException;

    String[] findContactByPhoneNumber(String phoneNumber) throws RemoteException;

    int getCountUnseen() throws RemoteException;

    long getTimeMillisBlockedNumbers() throws RemoteException;

    long getVersionCustomColors() throws RemoteException;

    void setCustomColors(String value) throws RemoteException;

    long getVersionCustomLang() throws RemoteException;

    void setCustomLang(String value) throws RemoteException;

    void setFontScale(float scale) throws RemoteException;

    String getContactNameHumanReadable(String phoneNumber, boolean allowUseNumber, boolean formatNumber) throws RemoteException;

    String getMyPhoneNumber() throws RemoteException;

    void reset() throws RemoteException;

    void setSpeakerDuringCall(boolean enabled) throws RemoteException;

    void setTrialExpired(boolean expired) throws RemoteException;

    void setShowOptions(boolean showOptions) throws RemoteException;

    void setPassword(String password) throws RemoteException;

    void setVolumeLevel(int level) throws RemoteException;

    boolean isPhoneIdle() throws RemoteException;

    boolean isPhoneRinging() throws RemoteException;

    boolean isPhoneRingingIncoming() throws RemoteException;

    boolean isPhoneRingingOutgoing() throws RemoteException;

    boolean isPhoneCallStarted() throws RemoteException;

    String getProviderName() throws RemoteException;

    byte[] getContactPhoto(String lookupKey, String phoneNumber, int requestedSize) throws RemoteException;

    Bundle getContactShortcut(String lookupKey, String phoneNumber, int requestedSize, String currentVersion) throws RemoteException;

    /**
     * Dispatches incoming transactions to the methods that PhoneService implements.
     */
    public abstract static class Stub extends Binder implements IPhone {
        /**
         * Transaction codes are the wire protocol: both sides must be built with the same numbers.
         */
        static final int TRANSACTION_getContactPhotoProtocolVersion = 1;
        static final int TRANSACTION_getContactShortcutProtocolVersion = 2;
        static final int TRANSACTION_setBlockedNumbers = 3;
        static final int TRANSACTION_getBlockedNumbers = 4;
        static final int TRANSACTION_enableSpeaker = 5;
        static final int TRANSACTION_enableSpeakerIncomingCalls = 6;
        static final int TRANSACTION_enableSpeakerUI = 7;
        static final int TRANSACTION_enableVolumeSystem = 8;
        static final int TRANSACTION_findContactById = 9;
        static final int TRANSACTION_findContactByPhoneNumber = 10;
        static final int TRANSACTION_getCountUnseen = 11;
        static final int TRANSACTION_getTimeMillisBlockedNumbers = 12;
        static final int TRANSACTION_getVersionCustomColors = 13;
        static final int TRANSACTION_setCustomColors = 14;
        static final int TRANSACTION_getVersionCustomLang = 15;
        static final int TRANSACTION_setCustomLang = 16;
        static final int TRANSACTION_setFontScale = 17;
        static final int TRANSACTION_getContactNameHumanReadable = 18;
        static final int TRANSACTION_getMyPhoneNumber = 19;
        static final int TRANSACTION_reset = 20;
        static final int TRANSACTION_setSpeakerDuringCall = 21;
        static final int TRANSACTION_setTrialExpired = 22;
        static final int TRANSACTION_setShowOptions = 23;
        static final int TRANSACTION_setPassword = 24;
        static final int TRANSACTION_setVolumeLevel = 25;
        static final int TRANSACTION_isPhoneIdle = 26;
        static final int TRANSACTION_isPhoneRinging = 27;
        static final int TRANSACTION_isPhoneRingingIncoming = 28;
        static final int TRANSACTION_isPhoneRingingOutgoing = 29;
        static final int TRANSACTION_isPhoneCallStarted = 30;
        static final int TRANSACTION_getProviderName = 31;
        static final int TRANSACTION_getContactPhoto = 32;
        static final int TRANSACTION_getContactShortcut = 33;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from the same process returns the Stub itself, so
         * calls run directly without parceling. Any other binder is wrapped in a Proxy.
         */
        public static IPhone asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPhone) {
                return (IPhone) iin;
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
                case TRANSACTION_getContactPhotoProtocolVersion: {
                    int result = getContactPhotoProtocolVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getContactShortcutProtocolVersion: {
                    int result = getContactShortcutProtocolVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setBlockedNumbers: {
                    String phoneNumbers = data.readString();
                    long timeMillis = data.readLong();
                    setBlockedNumbers(phoneNumbers, timeMillis);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBlockedNumbers: {
                    String result = getBlockedNumbers();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_enableSpeaker: {
                    boolean enabled = 0 != data.readInt();
                    enableSpeaker(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enableSpeakerIncomingCalls: {
                    boolean enabled = 0 != data.readInt();
                    enableSpeakerIncomingCalls(enabled);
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
                case TRANSACTION_findContactById: {
                    long id = data.readLong();
                    String[] result = findContactById(id);
                    reply.writeNoException();
                    reply.writeStringArray(result);
                    return true;
                }
                case TRANSACTION_findContactByPhoneNumber: {
                    String phoneNumber = data.readString();
                    String[] result = findContactByPhoneNumber(phoneNumber);
                    reply.writeNoException();
                    reply.writeStringArray(result);
                    return true;
                }
                case TRANSACTION_getCountUnseen: {
                    int result = getCountUnseen();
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
                case TRANSACTION_setCustomColors: {
                    String value = data.readString();
                    setCustomColors(value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVersionCustomLang: {
                    long result = getVersionCustomLang();
                    reply.writeNoException();
                    reply.writeLong(result);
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
                case TRANSACTION_getContactNameHumanReadable: {
                    String phoneNumber = data.readString();
                    boolean allowUseNumber = 0 != data.readInt();
                    boolean formatNumber = 0 != data.readInt();
                    String result = getContactNameHumanReadable(phoneNumber, allowUseNumber, formatNumber);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getMyPhoneNumber: {
                    String result = getMyPhoneNumber();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_reset: {
                    reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSpeakerDuringCall: {
                    boolean enabled = 0 != data.readInt();
                    setSpeakerDuringCall(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTrialExpired: {
                    boolean expired = 0 != data.readInt();
                    setTrialExpired(expired);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setShowOptions: {
                    boolean showOptions = 0 != data.readInt();
                    setShowOptions(showOptions);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPassword: {
                    String password = data.readString();
                    setPassword(password);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVolumeLevel: {
                    int level = data.readInt();
                    setVolumeLevel(level);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPhoneIdle: {
                    boolean result = isPhoneIdle();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPhoneRinging: {
                    boolean result = isPhoneRinging();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPhoneRingingIncoming: {
                    boolean result = isPhoneRingingIncoming();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPhoneRingingOutgoing: {
                    boolean result = isPhoneRingingOutgoing();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPhoneCallStarted: {
                    boolean result = isPhoneCallStarted();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getProviderName: {
                    String result = getProviderName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getContactPhoto: {
                    String lookupKey = data.readString();
                    String phoneNumber = data.readString();
                    int requestedSize = data.readInt();
                    byte[] result = getContactPhoto(lookupKey, phoneNumber, requestedSize);
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_getContactShortcut: {
                    String lookupKey = data.readString();
                    String phoneNumber = data.readString();
                    int requestedSize = data.readInt();
                    String currentVersion = data.readString();
                    Bundle result = getContactShortcut(lookupKey, phoneNumber, requestedSize, currentVersion);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service lives in another process. The pooled Parcels are
         * recycled in finally, even when transact or readException throws.
         */
        private static class Proxy implements IPhone {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getContactPhotoProtocolVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getContactPhotoProtocolVersion, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getContactShortcutProtocolVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getContactShortcutProtocolVersion, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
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
            public void enableSpeakerIncomingCalls(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableSpeakerIncomingCalls, data, reply, 0);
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
            public String[] findContactById(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_findContactById, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] findContactByPhoneNumber(String phoneNumber) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(phoneNumber);
                    mRemote.transact(Stub.TRANSACTION_findContactByPhoneNumber, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCountUnseen() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCountUnseen, data, reply, 0);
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
            public String getContactNameHumanReadable(String phoneNumber, boolean allowUseNumber, boolean formatNumber) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(phoneNumber);
                    data.writeInt(allowUseNumber ? 1 : 0);
                    data.writeInt(formatNumber ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_getContactNameHumanReadable, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getMyPhoneNumber() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMyPhoneNumber, data, reply, 0);
                    reply.readException();
                    return reply.readString();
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
            public void setSpeakerDuringCall(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setSpeakerDuringCall, data, reply, 0);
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

            @Override
            public boolean isPhoneIdle() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPhoneIdle, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPhoneRinging() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPhoneRinging, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPhoneRingingIncoming() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPhoneRingingIncoming, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPhoneRingingOutgoing() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPhoneRingingOutgoing, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPhoneCallStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPhoneCallStarted, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getProviderName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getProviderName, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] getContactPhoto(String lookupKey, String phoneNumber, int requestedSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(lookupKey);
                    data.writeString(phoneNumber);
                    data.writeInt(requestedSize);
                    mRemote.transact(Stub.TRANSACTION_getContactPhoto, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getContactShortcut(String lookupKey, String phoneNumber, int requestedSize, String currentVersion) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(lookupKey);
                    data.writeString(phoneNumber);
                    data.writeInt(requestedSize);
                    data.writeString(currentVersion);
                    mRemote.transact(Stub.TRANSACTION_getContactShortcut, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Helpers that encode a nullable Parcelable. An int marker, 1 or 0, precedes the object so
     * that null can be sent.
     */
    class _Parcel {
        private static void writeTypedObject(Parcel parcel, Parcelable parcelable, int parcelableFlags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }
    }
}
