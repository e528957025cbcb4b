/*
 * Loads the shared static contact list, either synchronously from the local database or, in system
 * mode, on a single background thread. loadContacts skips the work when contacts are already
 * present unless forced. The phone path first checks the read-contacts permission;
 * loadContactsAsync then marks loading under syncContacts, posts a start notice, loads on the
 * executor, and on the UI thread publishes the result, clears the flags and reports completion. By
 * default the activity is its own listener and shows or hides a please-wait message.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.os.Bundle;
import android.util.Log;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.security.android.Permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactsActivity extends CoreActivity implements LoadContactsListener {

    /**
     * A single thread shared by all instances, so loads requested by different activities run one
     * after another, never in parallel.
     */
    private static final ExecutorService CONTACTS_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Loads started but not yet finished across all instances; it is guarded by syncContacts and
     * drives isLoadingContacts.
     */
    private static int pendingContactLoads;
    /**
     * Replaced as a whole when a load succeeds, rather than appended to; the code here reads and
     * assigns it under syncContacts.
     */
    public static volatile ArrayList<DbContact> contacts = new ArrayList<>();
    public static volatile boolean isLoadingContacts = false;
    public static final Object syncContacts = new Object();
    /**
     * Per-instance guard: while this activity's load is running, its further requests are ignored.
     */
    private boolean loadingContacts;

    public static void notifyLoadContactsStarted(
            ContactsActivity activity,
            LoadContactsListener listener
    ) {
        activity.notifyListenerIfActive(listener);
    }

    private void notifyListenerIfActive(LoadContactsListener listener) {
        if (!isFinishing() && !isDestroyed()) {
            listener.onLoadContactsStarted();
        }
    }

    private void loadContactsAsync(
            List<?> blockedPhones,
            boolean reverseFetch,
            LoadContactsListener listener
    ) {
        // The mode and the blocked list are captured before going off the thread, so the worker
        // uses the values from the time of the request.
        final DbCore.Mode mode = DbCore.mode;
        final ArrayList<String> blocked = new ArrayList<>((List<String>) blockedPhones);
        synchronized (syncContacts) {
            if (loadingContacts) {
                return;
            }
            loadingContacts = true;
            pendingContactLoads++;
            isLoadingContacts = true;
        }

        // Posted to the UI thread, and skipped if the activity is finishing or destroyed by the
        // time it runs.
        runOnUiThread(() -> notifyLoadContactsStarted(this, listener));
        CONTACTS_EXECUTOR.execute(() -> {
            final ArrayList<DbContact> loaded = new ArrayList<>();
            boolean succeeded;
            try {
                if (mode == DbCore.Mode.DatabaseLocal) {
                    loaded.addAll(DbContacts.getList(mode));
                } else if (mode == DbCore.Mode.DatabaseSystem) {
                    DbContacts.runLoadContacts(
                            this,
                            loaded,
                            UtilContacts.getCountryCode(this),
                            reverseFetch,
                            blocked
                    );
                }
                succeeded = true;
            } catch (Exception ex) {
                Log.e("ContactsActivity", "runLoadContactsFromPhone: ", ex);
                succeeded = false;
            }
            // A failed load keeps the previous contacts but still clears the flags and reports
            // failure to the listener.
            final boolean ok = succeeded;
            runOnUiThread(() -> {
                synchronized (syncContacts) {
                    if (ok) {
                        contacts = loaded;
                    }
                    loadingContacts = false;
                    pendingContactLoads--;
                    // Stays true while a load started by another instance is still pending.
                    isLoadingContacts = pendingContactLoads > 0;
                }
                // The flags are cleared before this check, so an activity destroyed mid-load does
                // not leave loading stuck on.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                listener.onLoadContactsFinished(ok, reverseFetch);
            });
        });
    }

    private void runLoadContactsFromPhone(
            List<?> blockedPhones,
            boolean reverseFetch,
            LoadContactsListener listener
    ) {
        loadContactsAsync(blockedPhones, reverseFetch, listener);
    }

    public void loadContacts(boolean force, boolean reverseFetch, LoadContactsListener listener) {
        synchronized (syncContacts) {
            if (!force && contacts != null && !contacts.isEmpty()) {
                return;
            }
        }
        if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
            loadContactsFromLocalStore(force);
        } else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
            // Passes true for warnGloballyIfDenied, so a missing permission triggers a permission
            // request.
            loadContactsFromPhone(true, reverseFetch, listener);
        }
    }

    public void loadContactsFromLocalStore(boolean force) {
        synchronized (syncContacts) {
            if (!force && contacts != null && !contacts.isEmpty()) {
                return;
            }
        }
        // Runs on the calling thread; only the assignment is made under the lock.
        ArrayList<DbContact> loaded = new ArrayList<>(DbContacts.getList(DbCore.Mode.DatabaseLocal));
        synchronized (syncContacts) {
            contacts = loaded;
        }
    }

    public boolean loadContactsFromPhone(boolean warnGloballyIfDenied, boolean reverseFetch, LoadContactsListener listener) {
        // Returns true once a load is requested, even if loadContactsAsync ignores it because this
        // instance is already loading.
        if (permissions.isGranted(Permissions.Permission.ReadContacts)) {
            runLoadContactsFromPhone(pref.getListPhonesBlocked(), reverseFetch, listener);
            return true;
        }
        if (warnGloballyIfDenied) {
            permissions.request(Permissions.Permission.ReadContacts);
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadContactsFinished(boolean fitMessageToScreenIfPossible, boolean reverseFetch) {
        hidePleaseWait();
    }

    @Override
    public void onLoadContactsStarted() {
        showPleaseWait(pref.getStringCustom(R.string.gl_please_wait));
    }

    public boolean loadContactsFromPhone(boolean warnGloballyIfDenied, boolean reverseFetch) {
        return loadContactsFromPhone(warnGloballyIfDenied, reverseFetch, this);
    }

    public void loadContacts(boolean force, boolean reverseFetch) {
        loadContacts(force, reverseFetch, this);
    }

    public void loadContacts(boolean force) {
        loadContacts(force, false);
    }
}
