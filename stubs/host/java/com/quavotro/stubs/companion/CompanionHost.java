// Android's part in running a companion app (another program on the device) for runs under
// Robolectric: its package installed at a version, its service created on the package's own
// context (so its preferences are its own), and its binder handed to the binds of its component.
package com.quavotro.stubs.companion;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class CompanionHost {

    private static final Map<Class<?>, Service> RUNNING = new HashMap<>();

    private CompanionHost() {
    }

    /**
     * Installs the package of intent's component at versionCode, creates service in it and answers
     * binds to that component with the service's binder.
     */
    public static void start(Application app, Intent intent, Service service, int versionCode) {
        String packageName = intent.getComponent().getPackageName();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        Context own;
        try {
            own = app.createPackageContext(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The package's Application is the context its code gets from getApplicationContext().
        Context context = new ContextWrapper(own) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        ReflectionHelpers.callInstanceMethod(Service.class, service, "attach", from(Context.class, context),
                from(ActivityThread.class, null), from(String.class, service.getClass().getName()),
                from(IBinder.class, null), from(Application.class, app), from(Object.class, null));
        service.onCreate();
        RUNNING.put(service.getClass(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                new FirstBind(app, intent, service));
    }

    /** The service of that class that start() created last. */
    public static <T extends Service> T running(Class<T> type) {
        return type.cast(RUNNING.get(type));
    }

    /**
     * Android calls onBind once, with the intent of the first bind (which carries the client's
     * result receiver), and hands its binder to every bind; Robolectric calls no onBind, so this
     * does when the first client takes the binder.
     */
    private static final class FirstBind extends Binder {
        private final Application app;
        private final Intent intent;
        private final Service service;
        private IBinder bound;

        FirstBind(Application app, Intent intent, Service service) {
            this.app = app;
            this.intent = intent;
            this.service = service;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (bound == null) {
                Intent first = intent;
                for (Intent bind : shadowOf(app).getAllStartedServices()) {
                    if (intent.getComponent().equals(bind.getComponent())) {
                        first = bind;
                        break;
                    }
                }
                bound = service.onBind(first);
            }
            return bound.queryLocalInterface(descriptor);
        }
    }
}
