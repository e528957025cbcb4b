/*
 * Binder contract for driving a speech recognizer and a speaker in another process. The client
 * calls Stub.asInterface: in the same process this returns the Stub itself, otherwise it returns a
 * Proxy. Each Proxy method writes the interface token and its arguments into a Parcel, makes one
 * blocking transaction and reads the exception header and any result. Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the subclass's implementation and writes the
 * reply. Booleans travel as ints and ResultReceivers travel behind a presence marker through
 * _Parcel. Default answers every call with nothing, false or null.
 */
package com.quavotro.lib.speech.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

public interface ISpeechService extends IInterface {
    /**
     * Interface token: Proxy writes it first in every request and the Stub checks it, so both
     * sides must hold the same string or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.quavotro.lib.speech.remote.aidl.ISpeechService";

    void switchSearch(String searchName) throws RemoteException;

    String getCurrentSearchName() throws RemoteException;

    void destroyRecognizer() throws RemoteException;

    void pauseRecognizer() throws RemoteException;

    void resumeRecognizer(String searchName) throws RemoteException;

    void startRecognizer(String from, int timeout, String searchName) throws RemoteException;

    void stopRecognizer() throws RemoteException;

    boolean isRecognizerPaused() throws RemoteException;

    boolean isRecognizerRunning() throws RemoteException;

    boolean hasPermissions() throws RemoteException;

    /**
     * The receiver is sent with a presence marker, so null can be passed across the wire and
     * reaches the service as null.
     */
    void setResultReceiverRecognizer(ResultReceiver handler) throws RemoteException;

    void setResultReceiverSpeaker(ResultReceiver handler) throws RemoteException;

    void startActivity(boolean showPermissionDialog) throws RemoteException;

    void startSpeaker(boolean async) throws RemoteException;

    boolean isSpeakerRunning() throws RemoteException;

    boolean isSpeakerTalking() throws RemoteException;

    void talk(String words, boolean append) throws RemoteException;

    void stopSpeaker() throws RemoteException;

    boolean cancelSpeaker() throws RemoteException;

    String getPackageNameDefaultTts() throws RemoteException;

    /**
     * Service side: a subclass implements the interface methods, and this class turns incoming
     * transactions into calls on them, so one object serves both local and remote callers.
     */
    public abstract static class Stub extends Binder implements ISpeechService {
        /**
         * Wire ids of the methods, one per method, covering 1 through 20 with no gaps or repeats.
         * Proxy and Stub read them from this one table; a peer compiled with a different value for
         * a method would dispatch its calls to the wrong case.
         */
        static final int TRANSACTION_cancelSpeaker = 18;
        static final int TRANSACTION_destroyRecognizer = 13;
        static final int TRANSACTION_getCurrentSearchName = 9;
        static final int TRANSACTION_getPackageNameDefaultTts = 20;
        static final int TRANSACTION_hasPermissions = 3;
        static final int TRANSACTION_isRecognizerPaused = 6;
        static final int TRANSACTION_isRecognizerRunning = 5;
        static final int TRANSACTION_isSpeakerRunning = 15;
        static final int TRANSACTION_isSpeakerTalking = 16;
        static final int TRANSACTION_pauseRecognizer = 11;
        static final int TRANSACTION_resumeRecognizer = 10;
        static final int TRANSACTION_setResultReceiverRecognizer = 2;
        static final int TRANSACTION_setResultReceiverSpeaker = 1;
        static final int TRANSACTION_startActivity = 4;
        static final int TRANSACTION_startRecognizer = 7;
        static final int TRANSACTION_startSpeaker = 14;
        static final int TRANSACTION_stopRecognizer = 12;
        static final int TRANSACTION_stopSpeaker = 19;
        static final int TRANSACTION_switchSearch = 8;
        static final int TRANSACTION_talk = 17;

        public Stub() {
            // queryLocalInterface in the same process finds this object only under DESCRIPTOR.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process queryLocalInterface returns the attached Stub, so calls run directly
         * with no marshalling. A binder from another process yields null there and is wrapped in a
         * Proxy, and a null binder gives null.
         */
        public static ISpeechService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISpeechService) {
                return (ISpeechService) iin;
            }

            return new Proxy(obj);
        }

        /**
         * The Stub is its own binder, so this same object is what gets passed to other processes.
         */
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User calls lie in FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION. Every user
            // call must carry the token, and a mismatched token makes enforceInterface throw.
            // INTERFACE_TRANSACTION lies outside this range, so it is answered without a token
            // check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            // Answers a remote caller asking which interface this binder implements.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Each case reads arguments in exactly the order the matching Proxy method wrote them
            // and calls the implementation. It then writes the no-exception header before any
            // result, because Proxy reads that header before the value.
            switch (code) {
                case TRANSACTION_setResultReceiverSpeaker: {
                    // readResultReceiver returns Object, hence the cast; a 0 marker yields null,
                    // which is handed on as is.
                    setResultReceiverSpeaker((ResultReceiver) _Parcel.readResultReceiver(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setResultReceiverRecognizer: {
                    setResultReceiverRecognizer((ResultReceiver) _Parcel.readResultReceiver(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasPermissions: {
                    boolean result = hasPermissions();
                    reply.writeNoException();
                    // Booleans go back as ints, 1 for true and 0 for false, which Proxy turns back
                    // into a boolean.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startActivity: {
                    boolean flag = false;

                    // Any non-zero int counts as true, matching the 1 or 0 that Proxy writes.
                    if (0 != data.readInt()) {
                        flag = true;
                    }

                    startActivity(flag);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRecognizerRunning: {
                    boolean result = isRecognizerRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRecognizerPaused: {
                    boolean result = isRecognizerPaused();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startRecognizer: {
                    // Arguments are read as string, int, string and passed on by position only.
                    startRecognizer(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_switchSearch: {
                    switchSearch(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentSearchName: {
                    String name = getCurrentSearchName();
                    reply.writeNoException();
                    // A null name is written as a null string and comes back as null in Proxy.
                    reply.writeString(name);
                    return true;
                }
                case TRANSACTION_resumeRecognizer: {
                    resumeRecognizer(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseRecognizer: {
                    pauseRecognizer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopRecognizer: {
                    stopRecognizer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_destroyRecognizer: {
                    destroyRecognizer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startSpeaker: {
                    boolean flag = false;

                    // Same int-to-boolean rule as startActivity: any non-zero value means async.
                    if (0 != data.readInt()) {
                        flag = true;
                    }

                    startSpeaker(flag);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isSpeakerRunning: {
                    boolean result = isSpeakerRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSpeakerTalking: {
                    boolean result = isSpeakerTalking();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_talk: {
                    boolean flag = false;
                    // The string is read before the flag, matching Proxy.talk, which writes words
                    // and then append; swapping the order on one side would misread both values.
                    String value = data.readString();

                    if (0 != data.readInt()) {
                        flag = true;
                    }

                    talk(value, flag);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelSpeaker: {
                    // The implementation's result is sent back as 1 or 0 after the no-exception
                    // header.
                    boolean result = cancelSpeaker();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopSpeaker: {
                    stopSpeaker();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPackageNameDefaultTts: {
                    String name = getPackageNameDefaultTts();
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                }
            }

            // Codes not in this table, such as the framework's own control codes, fall through to
            // Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: wraps a binder from another process and turns each method into one
         * synchronous transaction on it.
         */
        private static class Proxy implements ISpeechService {
            /**
             * Binder of the remote Stub; every call goes through it, and asBinder returns it
             * instead of this proxy.
             */
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of ISpeechService; reports the token this proxy writes into each request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void setResultReceiverSpeaker(ResultReceiver handler) throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a presence marker and then the receiver, so null is allowed; the Stub
                    // reads it back with readResultReceiver.
                    _Parcel.writeResultReceiver(data, handler);
                    // Flags 0 make this a two-way call: the calling thread blocks until the
                    // service has replied.
                    mRemote.transact(Stub.TRANSACTION_setResultReceiverSpeaker, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply; on success it
                    // only consumes the no-exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setResultReceiverRecognizer(ResultReceiver handler) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeResultReceiver(data, handler);
                    mRemote.transact(Stub.TRANSACTION_setResultReceiverRecognizer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasPermissions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean flag = false;
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasPermissions, data, reply, 0);
                    reply.readException();

                    // The result int follows the exception header, so it is read only after
                    // readException; non-zero means true.
                    if (0 != reply.readInt()) {
                        flag = true;
                    }

                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startActivity(boolean showPermissionDialog) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {

                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0; the Stub treats any non-zero value as true.
                    data.writeInt(showPermissionDialog ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_startActivity, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRecognizerRunning() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean flag = false;
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isRecognizerRunning, data, reply, 0);
                    reply.readException();

                    if (0 != reply.readInt()) {
                        flag = true;
                    }

                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRecognizerPaused() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean flag = false;
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isRecognizerPaused, data, reply, 0);
                    reply.readException();

                    if (0 != reply.readInt()) {
                        flag = true;
                    }

                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes from, timeout and searchName in parameter order, which the Stub reads back in
             * that same order; for example ("menu", 5000, "digits") arrives as those three values
             * in those positions.
             */
            public void startRecognizer(String from, int timeout, String searchName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(from);
                    data.writeInt(timeout);
                    data.writeString(searchName);
                    mRemote.transact(Stub.TRANSACTION_startRecognizer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void switchSearch(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null name is written as a null string and reaches the service as null.
                    data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_switchSearch, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getCurrentSearchName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentSearchName, data, reply, 0);
                    reply.readException();
                    // The name follows the exception header and may be null if the service
                    // returned null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeRecognizer(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same single-string layout as switchSearch, but under its own transaction
                    // code.
                    data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_resumeRecognizer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseRecognizer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // Calls with no arguments still send the interface token, because the Stub
                    // checks it on every user call.
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pauseRecognizer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopRecognizer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopRecognizer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroyRecognizer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_destroyRecognizer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startSpeaker(boolean async) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // async is sent as 1 or 0 and read back as a boolean by the Stub.
                    data.writeInt(async ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_startSpeaker, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isSpeakerRunning() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean flag = false;
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSpeakerRunning, data, reply, 0);
                    reply.readException();

                    if (0 != reply.readInt()) {
                        flag = true;
                    }

                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isSpeakerTalking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean flag = false;
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSpeakerTalking, data, reply, 0);
                    reply.readException();

                    if (0 != reply.readInt()) {
                        flag = true;
                    }

                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void talk(String words, boolean append) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(words);
                    // words go before the append flag, the order in which the Stub reads them.
                    data.writeInt(append ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_talk, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopSpeaker() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopSpeaker, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean cancelSpeaker() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean flag = false;
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancelSpeaker, data, reply, 0);
                    reply.readException();

                    // The service's boolean comes back as an int; any non-zero value is true.
                    if (0 != reply.readInt()) {
                        flag = true;
                    }

                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getPackageNameDefaultTts() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPackageNameDefaultTts, data, reply, 0);
                    reply.readException();
                    // Returns whatever string the service wrote, including null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    /**
     * Every method either does nothing or returns false or null, and asBinder returns null, so
     * this object is tied to no binder and none of its methods throws RemoteException even though
     * they declare it.
     */
    class Default implements ISpeechService {
        @Override
        public void startSpeaker(boolean async) throws RemoteException {

        }

        @Override
        public boolean isSpeakerRunning() throws RemoteException {
            return false;
        }

        @Override
        public boolean isSpeakerTalking() throws RemoteException {
            return false;
        }

        @Override
        public void talk(String words, boolean append) throws RemoteException {

        }

        @Override
        public void stopSpeaker() throws RemoteException {

        }

        public boolean cancelSpeaker() throws RemoteException {
            return false;
        }

        @Override
        public String getPackageNameDefaultTts() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            // Null binder: this object cannot be passed to another process.
            return null;
        }

        @Override
        public void switchSearch(String searchName) throws RemoteException {

        }

        @Override
        public String getCurrentSearchName() throws RemoteException {
            return null;
        }

        @Override
        public void destroyRecognizer() throws RemoteException {

        }

        @Override
        public void pauseRecognizer() throws RemoteException {

        }

        @Override
        public void resumeRecognizer(String name) throws RemoteException {

        }

        @Override
        public void startRecognizer(String from, int timeout, String name) throws RemoteException {

        }

        @Override
        public void stopRecognizer() throws RemoteException {

        }

        @Override
        public boolean isRecognizerPaused() throws RemoteException {
            return false;
        }

        @Override
        public boolean isRecognizerRunning() throws RemoteException {
            return false;
        }

        @Override
        public boolean hasPermissions() throws RemoteException {
            return false;
        }

        @Override
        public void startActivity(boolean showPermissionDialog) throws RemoteException {

        }

        @Override
        public void setResultReceiverRecognizer(ResultReceiver handler) throws RemoteException {

        }

        @Override
        public void setResultReceiverSpeaker(ResultReceiver handler) throws RemoteException {

        }
    }

    /**
     * Helpers for nullable Parcelable values: a leading int marks presence, written as 1 followed
     * by the object, or as 0 alone for null.
     */
    class _Parcel {
        /**
         * Writes marker 1 and then the object's own fields, or just 0 for null; readTypedObject
         * must consume this same layout.
         */
        private static void writeTypedObject(Parcel parcel, Parcelable parcelable,
                                             int parcelableFlags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Builds the object through the creator only when the marker is non-zero, so a null sent
         * by writeTypedObject comes back as null, leaving nothing else to read.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        public static void writeResultReceiver(Parcel parcel, ResultReceiver resultReceiver) {
            // Flags 0: the receiver is written with no special write flags.
            writeTypedObject(parcel, resultReceiver, 0);
        }

        public static Object readResultReceiver(Parcel parcel) {
            // Returns Object, so callers cast the result, as the Stub does before calling
            // setResultReceiverSpeaker or setResultReceiverRecognizer.
            return readTypedObject(parcel, ResultReceiver.CREATOR);
        }
    }
}
