/*
 * Shows installed apps one at a time in a paged list with back and next, speaks each app's label,
 * and either launches the chosen app or returns it to the caller. onCreate reads mode, position
 * and package name from the intent, then showApplications fills the static listApps from the
 * used-apps list in preferences or, if that yields nothing, from an AppsLoader. Every UI refresh
 * is posted to the handler through updateControls, which clamps index to the list. In Normal mode
 * a click launches the app and records its open counter in preferences. In SelectApp mode a click
 * returns position and package name as the activity result.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quavotro.launcher.grandlauncher.AppModel;
import com.quavotro.launcher.grandlauncher.AppsLoader;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ListBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationsActivity extends ListBaseActivity {

    /**
     * Normal launches the selected app; SelectApp returns it as the activity result.
     */
    public enum Mode {
        Normal,
        SelectApp
    }

    /**
     * The loader callbacks replace this static list object rather than only editing it, and it is
     * shared by every instance of the activity.
     */
    public static ArrayList<AppModel> listApps;

    /**
     * The anonymous loader callback reaches the private mode, packageName and selection logic
     * through these static accessors.
     */
    public static Mode getMode(ApplicationsActivity activity) {
        return activity.mode;
    }

    public static String getPackageNameOf(ApplicationsActivity activity) {
        return activity.packageName;
    }

    public static void selectApp(ApplicationsActivity activity, String packageName) {
        activity.selectAppByPackageName(packageName);
    }

    /**
     * Maps package name to AppModel for apps already recorded as used. On click, this map decides
     * between updating an existing entry with setAppUsed and adding a new one with
     * addToListAppsUsed.
     */
    private HashMap<String, AppModel> listAppsCache;
    private Mode mode;
    /**
     * Defaults to -1 when the intent has no position extra, and is passed back unchanged in the
     * SelectApp result.
     */
    private int position;
    private String packageName;
    /**
     * Makes the first app name be spoken only once, after the header speech finishes.
     */
    private boolean wasFirstCall;
    private boolean canUseCache;

    public ApplicationsActivity() {
        listAppsCache = new HashMap<>();
        mode = Mode.Normal;
        position = -1;
        canUseCache = false;
    }

    /**
     * Extras are read only when the mode extra is present. Mode.valueOf throws for a name that is
     * not Normal or SelectApp. Without a package extra, the earlier packageName is kept.
     */
    private void getFromIntent(Intent intent) {
        if (intent != null && intent.hasExtra("com.quavotro.launcher.grandlauncher.extra.mode")) {
            mode = Mode.valueOf(intent.getStringExtra("com.quavotro.launcher.grandlauncher.extra.mode"));
            position = intent.getIntExtra("com.quavotro.intent.extra.position", -1);
            if (intent.hasExtra(Intent.EXTRA_PACKAGE_NAME)) {
                packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
            }
        }
    }

    /**
     * Runs only in Normal mode with canUseCache set. count takes the installed-app total, so it
     * can exceed listApps.size(). next() relies on that to fetch the full list.
     */
    private void loadListAppsFromCache() {
        if (mode == Mode.Normal && canUseCache) {
            // Both collections are cleared before refilling, so entries from an earlier load do
            // not survive.
            listApps.clear();
            listAppsCache.clear();
            ArrayList<AppModel> listAppsUsed = pref.getListAppsUsed();
            if (listAppsUsed != null && !listAppsUsed.isEmpty()) {
                for (AppModel app : listAppsUsed) {
                    listAppsCache.put(app.getPackageName(), app);
                    listApps.add(app);
                }
                AppsLoader.sortByCounter(listApps);
                count = pref.getCountAppsInstalled();
                updateControls();
            }
        }
    }

    /**
     * If a loader with id 0 already exists, initLoader reuses it instead of calling onCreateLoader
     * again.
     */
    private void loadListAppsFromPhone(int pIndex) {
        showPleaseWait(getStringCustom(R.string.gl_please_wait));
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<ArrayList<AppModel>>() {
            @Override
            public Loader<ArrayList<AppModel>> onCreateLoader(int i, Bundle bundle) {
                return new AppsLoader(ApplicationsActivity.this.getApplicationContext(), pref, false);
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<AppModel>> loader, ArrayList<AppModel> data) {
                if (data != null) {
                    listApps = new ArrayList<>(data);
                } else {
                    listApps = new ArrayList<>();
                }
                count = listApps.size();
                // Clamps the requested start index to the loaded list, so pIndex 5 with 3 apps
                // gives index 2, and an empty list gives 0.
                index = (!listApps.isEmpty()) ? Math.max(0, Math.min(pIndex, listApps.size() - 1)) : 0;
                // In SelectApp mode, the index moves to the app named in the intent, overriding
                // pIndex when that package is found.
                if (ApplicationsActivity.getMode(ApplicationsActivity.this) == ApplicationsActivity.Mode.SelectApp) {
                    ApplicationsActivity.selectApp(ApplicationsActivity.this, ApplicationsActivity.getPackageNameOf(ApplicationsActivity.this));
                }
                hidePleaseWait();
                updateControls();
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<AppModel>> loader) {
                listApps = new ArrayList<>();
                count = listApps.size();
                index = 0;
                updateControls();
            }
        });
    }

    /**
     * Stops at the first app whose package matches. If the name is empty or nothing matches, index
     * keeps its previous value.
     */
    private void selectAppByPackageName(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            for (int i = 0; i < listApps.size(); i++) {
                AppModel app = listApps.get(i);
                if (app.getPackageName().equals(packageName)) {
                    index = i;
                    break;
                }
            }
        }
    }

    /**
     * The list is reset and drawn empty first, then filled from the cache, and only loaded from
     * the phone if it is still empty. The loader can finish after the call on the last line runs,
     * so for the loader path onLoadFinished repeats the selection in SelectApp mode.
     */
    private void showApplications() {
        listApps = new ArrayList<>();
        count = listApps.size();
        index = 0;
        updateControls();
        loadListAppsFromCache();
        if (listApps.isEmpty()) {
            loadListAppsFromPhone(0);
        }
        selectAppByPackageName(packageName);
    }

    private void talkApplicationName(boolean firstItem) {
        // Reads the label from the button that updateControls sets for the current app.
        String application = btnContact.getText().toString();
        talk(application, firstItem);
    }

    @Override
    public void back() {
        super.back();
        talkApplicationName(false);
    }

    @Override
    public void next(long count) {
        // When the list is shorter than count and index sits on the last item, the full list is
        // loaded instead of advancing. Example: with 4 apps from the cache, count 30 and index 3,
        // this calls loadListAppsFromPhone(4), and index becomes 4 once the full list arrives.
        if (listApps.size() < count && index == listApps.size() - 1) {
            loadListAppsFromPhone(index + 1);
        } else {
            super.next(count);
            talkApplicationName(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7442 is the request code used by onClickButtonReply to start the search screen, which
        // returns the index and page to show.
        if (requestCode == 7442 && resultCode == RESULT_OK) {
            index = data.getIntExtra("com.quavotro.intent.extra.index", 0);
            indexPage = data.getIntExtra("com.quavotro.intent.extra.index_page", 0);
            updateControls();
        }

    }

    @Override
    public void onClickButtonContact() {
        super.onClickButtonContact();
        // An index out of range only triggers a redraw, and updateControls clamps it back into
        // range.
        if (listApps != null && index >= 0 && index < listApps.size()) {
            AppModel app = listApps.get(index);
            if (app != null) {
                String packageName = app.getPackageName();
                Intent intent = getLaunchIntent(packageName, false);
                if (intent != null) {
                    if (mode == Mode.Normal) {
                        // Example: an app opened twice gets counter 3. If the app is already in
                        // the cache, the cached object receives the same count before preferences
                        // are updated.
                        app.setCounterOpen(app.getCounterOpen() + 1);
                        if (listAppsCache.containsKey(packageName)) {
                            listAppsCache.get(packageName).setCounterOpen(app.getCounterOpen());
                            pref.setAppUsed(app);
                        } else {
                            pref.addToListAppsUsed(app);
                            listAppsCache.put(app.getPackageName(), app);
                        }
                        startActivity(intent);
                    } else if (mode == Mode.SelectApp) {
                        Intent intentResult = new Intent();
                        intentResult.putExtra("com.quavotro.intent.extra.position", position);
                        intentResult.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
                        setResult(RESULT_OK, intentResult);
                        finish();
                    }
                }
            }
        } else {
            updateControls();
        }
    }

    @Override
    public void onClickButtonReply() {
        super.onClickButtonReply();
        Intent intent = new Intent(this, SearchApplicationActivity.class);
        startActivityForResult(intent, 7442);
    }

    @Override
    public boolean loadList() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvHeader.setText(getStringCustom(R.string.gl_applications));
        tvTitle.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);
        trReplyRemove.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setText(getStringCustom(R.string.gl_cancel));
        trCancel.setVisibility(View.GONE);
        btnReply.setText(getStringCustom(R.string.gl_search));
        getFromIntent(getIntent());
        showApplications();
    }

    /**
     * Only mode, position and package name are updated here; the displayed list is not reloaded.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getFromIntent(intent);
    }

    @Override
    public void onSpeakerTalkDone(String id) {
        super.onSpeakerTalkDone(id);
        // The first app name is spoken once, when the finished utterance id equals the hash code
        // of prefixWindow plus the header text.
        if (!wasFirstCall && id.equals(String.valueOf((prefixWindow + tvHeader.getText().toString()).hashCode()))) {
            wasFirstCall = true;
            talkApplicationName(true);
        }
    }

    @Override
    public void updateControls() {
        // The refresh runs later through the handler, not during this call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationsActivity.super.updateControls();
                boolean enableButton = listApps != null && !listApps.isEmpty();
                btnContact.setEnabled(enableButton);
                btnContact.setVisibility((enableButton) ? View.VISIBLE : View.INVISIBLE);
                if (enableButton) {
                    // Example: index 7 with 5 apps becomes 4, and a negative index becomes 0.
                    index = Math.max(0, Math.min(index, listApps.size() - 1));
                    AppModel app = listApps.get(index);
                    btnContact.setText(app.getLabel());
                    btnContact.setTopDrawable(app.getIcon());
                } else {
                    // With no apps, index and count are forced to 0 before the back and next
                    // buttons are updated.
                    index = 0;
                    count = 0;
                }
                updateBackNext(count);
            }
        });
    }
}
