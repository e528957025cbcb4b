package com.quavotro.launcher.grandlauncher;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Loads launchable apps other than this launcher, sorted by label and, when counters are enabled,
 * then by cached open counts.
 */
public class AppsLoader extends AsyncTaskLoader<ArrayList<AppModel>> {

    public static final Comparator<AppModel> ALPHA_COMPARATOR = new Comparator<AppModel>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppModel object1, AppModel object2) {
            return sCollator.compare(object1.getLabel(), object2.getLabel());
        }
    };

    /**
     * Orders by open count, highest first. Equal counts return 0, so a stable sort leaves their
     * existing relative order untouched.
     */
    public static final Comparator<AppModel> COUNT_COMPARATOR = new Comparator<AppModel>() {
        @Override
        public int compare(AppModel o1, AppModel o2) {
            if (o1.getCounterOpen() > o2.getCounterOpen()) {
                return -1;
            } else {
                if (o1.getCounterOpen() < o2.getCounterOpen()) {
                    return 1;
                }
            }

            return 0;
        }
    };

    ArrayList<AppModel> mInstalledApps;
    final PackageManager packageManager;
    private ArrayList<AppModel> listAppsUsedCache = new ArrayList<>();
    private boolean useCacheCounter;
    private LocalPreferences pref;

    public AppsLoader(Context context, LocalPreferences pref, boolean useCacheCounter) {
        super(context);
        this.useCacheCounter = useCacheCounter;
        packageManager = context.getPackageManager();
        this.pref = pref;
    }

    private boolean isUserApp(ApplicationInfo info) {
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) <= 0;
    }

    private boolean isThisApp(String appPackageName) {
        return getContext().getPackageName().equals(appPackageName);
    }

    /**
     * Maps cached entries by package name; a duplicate package name keeps the last entry read.
     * When counters are disabled the map is empty, so every app keeps a count of 0.
     */
    private HashMap<String, AppModel> loadAppsFromCache() {
        if (useCacheCounter) {
            ArrayList<AppModel> list = pref.getListAppsUsed();
            HashMap<String, AppModel> map = new HashMap<>();
            for (AppModel app : list) {
                map.put(app.getPackageName(), app);
            }
            return map;
        } else {
            return new HashMap<>();
        }
    }

    private void setIds(ArrayList<AppModel> listApps) {
        for (int i = 0; i < listApps.size(); i++) {
            listApps.get(i).setId(i);
        }
    }

    public static void sortByCounter(ArrayList<AppModel> apps) {
        Collections.sort(apps, COUNT_COMPARATOR);
    }

    public static void sortByName(ArrayList<AppModel> apps) {
        Collections.sort(apps, ALPHA_COMPARATOR);
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(ArrayList<AppModel> apps) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (apps != null) {
                onReleaseResources(apps);
            }
            return;
        }
        ArrayList<AppModel> oldApps = mInstalledApps;
        mInstalledApps = apps;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(apps);
        }

        if (oldApps != null && oldApps != apps) {
            onReleaseResources(oldApps);
        }
    }

    /**
     * On a background thread, find installed apps.
     */
    @Override
    public ArrayList<AppModel> loadInBackground() {
        // Retrieve all known applications.

        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Guards against a null list so the loop below sees an empty list instead.
        if (apps == null) {
            apps = new ArrayList<>();
        }

        HashMap<String, AppModel> appsUsed = loadAppsFromCache();
        listAppsUsedCache.clear();

        final Context context = getContext();

        // Create corresponding array of entries and load their labels.
        ArrayList<AppModel> listApps = new ArrayList<>(apps.size());
        for (int i = 0; i < apps.size(); i++) {
            String packageName = apps.get(i).packageName;
            // Only packages with a launch intent are listed; services and libraries without one
            // are dropped.
            if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {

                AppModel entry = new AppModel(getContext(), apps.get(i));
                entry.loadLabel(getContext());
                String appPackageName = entry.getPackageName();
                // The launcher's own package is excluded, checked after its label has already been
                // loaded.
                if (isThisApp(appPackageName)) {
                    continue;
                }
                // Only counts above zero are copied, so apps missing from the cache or stored with
                // 0 keep the default of 0 and are not added to the used-apps cache.
                if (!TextUtils.isEmpty(appPackageName) && useCacheCounter) {
                    int countOpen = 0;
                    if (appsUsed.containsKey(appPackageName)) {
                        countOpen = appsUsed.get(appPackageName).getCounterOpen();
                    }
                    if (countOpen > 0) {
                        entry.setCounterOpen(countOpen);
                        listAppsUsedCache.add(entry);
                    }
                }
                listApps.add(entry);
            }
        }

        // Sort the list.
        Collections.sort(listApps, ALPHA_COMPARATOR);
        // Set cache counter
        if (useCacheCounter) {
            // Collections.sort is stable, so apps with equal counts keep the alphabetical order
            // from the previous sort. For example, alphabetical A=0, B=5, C=5 becomes B, C, A.
            Collections.sort(listApps, COUNT_COMPARATOR);
            // Stores how many launchable apps were found, not counting this launcher.
            pref.setCountAppsInstalled(listApps.size());
            if (!listAppsUsedCache.isEmpty()) {
                Collections.sort(listAppsUsedCache, COUNT_COMPARATOR);
                pref.setListAppsUsed(listAppsUsedCache);
            }
        }

        // Ids equal positions in the final list, so this must run after both sorts.
        setIds(listApps);

        return listApps;
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(ArrayList<AppModel> apps) {
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    public void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'apps'
        // if needed.
        if (mInstalledApps != null) {
            onReleaseResources(mInstalledApps);
            mInstalledApps = null;
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    public void onStartLoading() {
        // A cached result is handed back at once, and a fresh load follows only if content changed
        // or nothing has been loaded yet.
        if (mInstalledApps != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mInstalledApps);
        }
        if (takeContentChanged() || mInstalledApps == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    public void onReleaseResources(ArrayList<AppModel> apps) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
}
