/*
 * Binds contact photos to MyButton and ImageView views without blocking the main thread. Each bind
 * records a Target for its view in a weak map. load then waits for layout on the main thread,
 * measures the drawable area and queues a decode on the single worker thread of the process-wide
 * Loader, which resolves the contact through ContactPhotoStore and decodes through its LRU cache.
 * The result is posted back and shown only if the binder is still open and unpaused, the Target is
 * still current for its view, and both the cache epoch and the measured size are unchanged.
 * Per-target version counters and the Loader epoch cancel stale work, while pause, resume, close
 * and a contacts ContentObserver drive clearing and reloading.
 */
package com.quavotro.launcher.grandlauncher.contacts;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.quavotro.grandphone.ContactPhotoTransfer;
import com.quavotro.grandphone.GrandPhone;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.core.MyButton;
import com.quavotro.launcher.grandlauncher.ui.core.MyButton.ContactPhotoMode;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Loads contact photos asynchronously and binds them to buttons and images. */
public final class ContactPhotoBinder {

    private static final String TAG = "ZdjeciaKontaktow";

    /**
     * Called on the main thread with the lookup key that ContactPhotoStore resolved, whenever a
     * request finds a contact, even if that contact has no decodable photo.
     */
    public interface LookupListener {
        void onLookup(String lookup);
    }

    /**
     * Created once under the class lock and reused by every binder, so all binders share one
     * bitmap cache and one worker thread; nothing in this class resets it.
     */
    private static Loader shared;

    private final Context context;
    private final Loader loader;
    /**
     * Weak keys let a Target go away with its view. Worker tasks never read this map; their
     * results check it only after being posted back to the main thread.
     */
    private final Map<View, Target> targets = new WeakHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending reload before another is
     * posted.
     */
    private final Runnable refresh = this::reloadAll;
    private final ContentObserver observer = new ContentObserver(main) {
        @Override
        public void onChange(boolean selfChange) {
            // Clearing bumps the loader epoch, so decodes already in flight neither fill the cache
            // nor get displayed. The 100 ms delay merges a burst of change notifications into one
            // reloadAll.
            loader.clear();
            main.removeCallbacks(refresh);
            main.postDelayed(refresh, 100);
        }
    };
    private boolean closed;
    private boolean paused;
    private boolean registered;
    private GrandPhone remotePhone;

    public ContactPhotoBinder(Context context) {
        // The application context keeps the shared Loader and the observer registration from
        // holding on to an Activity.
        this.context = context.getApplicationContext();
        synchronized (ContactPhotoBinder.class) {
            if (shared == null) {
                shared = new Loader(this.context);
            }
            loader = shared;
        }
        // Starting in the resumed state registers the observer and checks the preference
        // immediately.
        resume();
    }

    public void bind(MyButton button, long id, String lookup, String number,
                     LookupListener listener) {
        // LIST mode is the one that Loader.decodeSize caps at 256 px.
        bind(button, id, lookup, number, ContactPhotoMode.LIST, listener);
    }

    /** Binds the contact photo using the given photo mode. */
    public void bind(MyButton button, long id, String lookup, String number, ContactPhotoMode mode,
                     LookupListener listener) {
        bindView(button, id, lookup, number, mode, listener);
    }

    /** Displays the photo of the contact with the given number on an ordinary image. */
    public void bind(ImageView image, String number) {
        // With id 0 and no lookup key, only the number identifies the contact. The mode is ignored
        // when a plain view is measured.
        bindView(image, 0, null, number, null, null);
    }

    public void pause() {
        // The paused flag makes load and every posted callback return early. Bumping the versions
        // also lets worker tasks still in the queue skip at their own version check.
        paused = true;
        main.removeCallbacks(refresh);
        if (registered) {
            context.getContentResolver().unregisterContentObserver(observer);
            registered = false;
        }
        // Invalidate the current requests, but keep the bound views.
        for (Target target : targets.values()) {
            target.version++;
        }
        // If photos were disabled or read access was lost, bitmaps are dropped now instead of
        // being kept for resume.
        if (!canShowPhotos()) {
            releasePhotos();
            loader.clear();
        }
    }

    public void resume() {
        // closed is terminal: only close sets it and nothing resets it.
        if (closed) return;
        paused = false;
        if (!canShowPhotos()) {
            releasePhotos();
            loader.clear();
            return;
        }
        // The registered flag prevents a double registration. The cache is cleared because changes
        // made while unregistered may have left it stale.
        if (!registered && ContactPhotoStore.canRead(context)) {
            try {
                context.getContentResolver()
                        .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                                observer);
                registered = true;
                loader.clear();
            } catch (SecurityException exception) {
                Log.w(TAG, "Brak dostępu do obserwacji zdjęć kontaktów", exception);
            }
        }
        main.removeCallbacks(refresh);
        // Reloading gives every target a new version, which replaces the requests that pause
        // invalidated.
        if (!targets.isEmpty()) {
            main.post(refresh);
        }
    }

    /** Stores the peer and drops the photos loaded so far. */
    public void setRemotePhone(GrandPhone phone) {
        if (remotePhone == phone) return;
        remotePhone = phone;
        releasePhotos();
        loader.clear();
    }

    /** Releases the current photos and stops further loading. */
    public void close() {
        // Pausing first unregisters the observer and invalidates pending requests. releasePhotos
        // then removes every target along with its listeners.
        pause();
        releasePhotos();
        closed = true;
    }

    /** Removes the photo and the current request. */
    public void clear(View button) {
        // Once the target is out of the map, a result that is already posted fails its targets.get
        // check. The version bump makes queued worker tasks skip.
        Target old = targets.remove(button);
        if (old != null) {
            old.version++;
            if (old.layoutListener != null) {
                button.removeOnLayoutChangeListener(old.layoutListener);
            }
        }
        if (button instanceof MyButton) {
            ((MyButton) button).setContactPhotoLayoutListener(null);
            ((MyButton) button).setTopDrawable(null);
        } else if (button instanceof ImageView) {
            ((ImageView) button).setImageDrawable(null);
        }
    }

    private void bindView(View button, long id, String lookup, String number, ContactPhotoMode mode,
                          LookupListener listener) {
        if (button == null || closed) return;
        if (!canShowPhotos()) {
            clear(button);
            releasePhotos();
            loader.clear();
            return;
        }
        // When the same contact is bound again, the previous photo is kept
        // and shown right away.
        Target existing = targets.get(button);
        // matches accepts the original lookup key or the one resolved later, so rebinding with the
        // key delivered to the listener still counts as the same contact. The mode must be equal
        // too.
        if (existing != null && existing.mode == mode && existing.matches(id, lookup, number)) {
            existing.listener = listener;
            showPhoto(button, existing.photo, mode);
            // A MyButton always gets a new request. Other views reload only if their drawable size
            // changed since the last request, for example from 96 to 128 px.
            if (button instanceof MyButton
                    || photoSize(button, mode) != existing.requestedSize) {
                load(existing);
            }
            return;
        }
        clear(button);
        Target target = new Target(button, id, lookup, number, mode, listener);
        targets.put(button, target);
        // This local runnable shadows the field. It runs on layout changes and reloads only when
        // the size differs.
        Runnable refresh = () -> reloadIfStale(target, mode);
        if (button instanceof MyButton) {
            ((MyButton) button).setContactPhotoLayoutListener(refresh);
        } else {
            // For plain views the listener is stored on the Target so clear can remove it; a
            // MyButton has a single listener slot, which clear resets to null.
            target.layoutListener = (view, left, top, right, bottom,
                                     oldLeft, oldTop, oldRight, oldBottom) -> refresh.run();
            button.addOnLayoutChangeListener(target.layoutListener);
        }
        load(target);
    }

    private void reloadAll() {
        // Each load bumps the target's version, which supersedes whatever request was still
        // running.
        for (Target target : new ArrayList<>(targets.values())) load(target);
    }

    void reloadIfStale(Target target, ContactPhotoMode mode) {
        View button = target.button.get();
        // The identity check ignores a layout callback that belongs to a Target which has since
        // been replaced for this view.
        if (button != null && targets.get(button) == target && photoSize(button, mode) != target.requestedSize) {
            load(target);
        }
    }

    private void load(Target target) {
        View button = target.button.get();
        if (button == null || closed || paused) return;
        if (!canShowPhotos()) {
            releasePhotos();
            loader.clear();
            return;
        }
        // The version is bumped before posting. Every older posted runnable, queued task or
        // pending result compares against its own epoch and stops: after two loads in a row with
        // epochs 5 and 6, only 6 proceeds.
        final long epoch = target.version = target.version + 1;
        main.post(() -> {
            if (target.version != epoch || targets.get(button) != target
                    || closed || paused) return;
            // Before the first layout the size would be 0, so a one-shot listener retries after
            // layout instead.
            if (!button.isLaidOut()) {
                button.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        button.removeOnLayoutChangeListener(this);
                        if (targets.get(button) == target) load(target);
                    }
                });
                return;
            }
            int requestedSize = photoSize(button, target.mode);
            target.requestedSize = requestedSize;
            // The size is zero or less when padding takes up the whole view.
            if (requestedSize <= 0) {
                // Nothing to draw into; drop any previous photo.
                target.photo = null;
                showPhoto(button, null, target.mode);
                return;
            }
            // Weak references keep a queued task from holding the binder or the Target alive.
            WeakReference<Target> requestedTarget = new WeakReference<>(target);
            WeakReference<ContactPhotoBinder> owner = new WeakReference<>(this);
            // The epoch is captured before the task runs. Loader.image skips caching if the epoch
            // has moved, and the result callback compares it again.
            long cacheVersion = loader.epoch;
            Context appContext = context;
            Loader imageLoader = loader;
            Handler mainHandler = main;
            // The decode size is rounded up to a power of two from 64: a 150 px LIST request
            // decodes at 256. The drawable still reports 150 as its intrinsic size.
            int photoSize = imageLoader.decodeSize(requestedSize, target.mode);
            imageLoader.worker.execute(() -> {
                Target currentTarget = requestedTarget.get();
                // This check on the worker lets a superseded request skip the ContactPhotoStore
                // query entirely.
                if (currentTarget == null || currentTarget.version != epoch) return;
                long id = currentTarget.id;
                String lookup = currentTarget.lookup;
                String number = currentTarget.number;
                Bitmap bitmap = null;
                ContactPhotoStore.Contact resolved = null;
                boolean outOfMemory = false;
                try {
                    resolved = ContactPhotoStore.find(appContext, id, lookup, number);
                    bitmap = resolved == null ? null
                            : imageLoader.image(appContext, resolved, photoSize, cacheVersion);
                } catch (Exception exception) {
                    Log.w(TAG, "Nie udało się odczytać zdjęcia kontaktu", exception);
                } catch (OutOfMemoryError exception) {
                    // Emptying the cache frees bitmaps; this request is not made again.
                    imageLoader.clear();
                    outOfMemory = true;
                    Log.w(TAG, "Brak pamięci na miniaturę kontaktu", exception);
                }
                Bitmap displayed = bitmap;
                ContactPhotoStore.Contact result = resolved;
                // The clear after an out-of-memory error bumped the epoch. Without this flag the
                // epoch check below would start the same failing request again and again.
                boolean retry = !outOfMemory;
                mainHandler.post(() -> {
                    ContactPhotoBinder visibleOwner = owner.get();
                    Target completed = requestedTarget.get();
                    View photoButton = completed == null ? null : completed.button.get();
                    if (visibleOwner == null || photoButton == null || visibleOwner.closed
                            || visibleOwner.paused
                            || completed.version != epoch
                            || visibleOwner.targets.get(photoButton) != completed) {
                        return;
                    }
                    // The cache was cleared while decoding, so the photo is requested again,
                    // unless this request itself ran out of memory.
                    if (imageLoader.epoch != cacheVersion) {
                        if (retry) visibleOwner.load(completed);
                        return;
                    }
                    if (!visibleOwner.canShowPhotos()) {
                        visibleOwner.releasePhotos();
                        imageLoader.clear();
                        return;
                    }
                    // The view was resized during the decode, so a new request is made instead of
                    // showing a photo of the wrong size.
                    if (photoSize(photoButton, completed.mode) != requestedSize) {
                        visibleOwner.load(completed);
                        return;
                    }
                    // A null bitmap also removes the previous photo from the view.
                    PhotoDrawable photo = displayed == null
                            ? null
                            : new PhotoDrawable(displayed, requestedSize);
                    completed.photo = photo;
                    showPhoto(photoButton, photo, completed.mode);
                    if (result != null) {
                        // Recording the resolved key lets a later bind that uses this key match
                        // the Target.
                        completed.resolvedLookup = result.lookup;
                        if (completed.listener != null) {
                            completed.listener.onLookup(result.lookup);
                        }
                    }
                });
            });
        });
    }

    private static int photoSize(View button, ContactPhotoMode mode) {
        // A MyButton reports its own size for the mode. Other views use the smaller padded side,
        // floored at 0: 120×80 with 8 px padding on every side gives min(104, 64) = 64.
        return button instanceof MyButton
                ? ((MyButton) button).getContactPhotoSize(mode)
                : Math.max(0, Math.min(
                button.getWidth() - button.getPaddingLeft() - button.getPaddingRight(),
                button.getHeight() - button.getPaddingTop()
                        - button.getPaddingBottom()));
    }

    private static void showPhoto(View view, Drawable photo, ContactPhotoMode mode) {
        // Every other view is cast to ImageView; the public bind overloads only pass these two
        // types.
        if (view instanceof MyButton) {
            ((MyButton) view).setContactPhotoDrawable(photo, mode);
        } else {
            ((ImageView) view).setImageDrawable(photo);
        }
    }

    private boolean canShowPhotos() {
        // The preference is read on every call, so a change takes effect at the next bind, load,
        // pause or resume.
        LocalPreferences preferences = new LocalPreferences(context);
        return preferences.isContactPhotos() && ContactPhotoStore.canRead(context);
    }

    private void releasePhotos() {
        // The keys are copied because clear removes entries from the map.
        for (View button : new ArrayList<>(targets.keySet())) {
            if (button != null) {
                clear(button);
            }
        }
    }

    /**
     * Request record for one view. version is volatile because the worker thread reads it.
     */
    static final class Target {
        final WeakReference<View> button;
        final long id;
        final String lookup;
        final String number;
        final ContactPhotoMode mode;
        volatile long version;
        View.OnLayoutChangeListener layoutListener;
        PhotoDrawable photo;
        LookupListener listener;
        String resolvedLookup;
        /**
         * -1 until the first measurement, so the first size comparison always differs and a load
         * happens.
         */
        int requestedSize = -1;

        public Target(View button, long id, String lookup, String number, ContactPhotoMode mode,
               LookupListener listener) {
            this.button = new WeakReference<>(button);
            this.id = id;
            this.lookup = lookup;
            this.number = number;
            this.mode = mode;
            this.listener = listener;
        }

        public boolean matches(long candidateId, String candidateLookup, String candidateNumber) {
            return id == candidateId && Objects.equals(number, candidateNumber)
                    && (Objects.equals(lookup, candidateLookup)
                    || (resolvedLookup != null && resolvedLookup.equals(candidateLookup)));
        }
    }

    /**
     * Draws the centered square of the bitmap scaled into its bounds: a 300×200 bitmap uses side
     * 200, left 50 and top 0.
     */
    private static final class PhotoDrawable extends Drawable {
        private final Bitmap bitmap;
        private final int size;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public PhotoDrawable(Bitmap bitmap, int size) {
            this.bitmap = bitmap;
            this.size = size;
        }

        @Override
        public void draw(Canvas canvas) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - side) / 2;
            int top = (bitmap.getHeight() - side) / 2;
            canvas.drawBitmap(bitmap,
                    new Rect(left, top, left + side, top + side), getBounds(), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // The intrinsic size is the requested on-screen size, not the size of the decoded
            // bitmap, which can be larger.
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }
    }

    /**
     * Process-wide decoder and cache. It registers itself for memory callbacks so that memory
     * pressure empties the cache.
     */
    private static final class Loader implements ComponentCallbacks2 {
        final LruCache<String, Bitmap> cache;
        final int maximumImageSize;
        /**
         * A single thread with an unbounded queue, so no pending request is dropped. Superseded
         * requests are skipped by their version check. The thread ends after 15 s idle.
         */
        final ThreadPoolExecutor worker = new ThreadPoolExecutor(
                1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        /**
         * Incremented by clear. It is volatile because the worker reads it in image and the main
         * thread reads it in the result checks.
         */
        volatile long epoch;

        public Loader(Context context) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean lowMemory = activityManager != null && activityManager.isLowRamDevice();
            maximumImageSize = lowMemory ? 256 : 512;
            // The cache budget in bytes is the smaller of 1 MiB on low-RAM devices or 2 MiB
            // otherwise and maxMemory/32, but never less than 64 KiB. With 48 MiB of heap on a
            // normal device this gives 1.5 MiB.
            int cacheSize = Math.max(64 * 1024, (int) Math.min(
                    lowMemory ? 1024 * 1024 : 2 * 1024 * 1024,
                    Runtime.getRuntime().maxMemory() / 32));
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                public int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
            // Without this the core thread would never time out, and the 15 s keep-alive would
            // have no effect.
            worker.allowCoreThreadTimeOut(true);
            context.registerComponentCallbacks(this);
        }

        public void clear() {
            // The epoch is bumped before eviction, so a decode that finishes concurrently sees the
            // change and does not re-cache its bitmap.
            epoch++;
            cache.evictAll();
        }

        public int decodeSize(int size, ContactPhotoMode mode) {
            int limit = mode == ContactPhotoMode.LIST ? 256 : maximumImageSize;
            int result = 64;
            // The loop doubles from 64 until it reaches the size or the limit. A size of 100 with
            // limit 512 gives 128, and any size of 64 or less gives 64.
            while (result < size && result < limit) {
                result <<= 1;
            }
            // LIST photos are capped at 256 px, others at the device limit.
            return Math.min(result, limit);
        }

        public Bitmap image(Context context, ContactPhotoStore.Contact contact,
                     int size, long cacheVersion) throws Exception {
            // Above 128 px the full photo is used when the contact has one; otherwise the
            // thumbnail is used.
            Uri uri = size > 128 && contact.photo != null ? contact.photo : contact.thumbnail;
            if (uri == null) return null;
            // The size is part of the key, so the same URI is cached separately for each decode
            // size.
            String key = uri + ":" + size;
            Bitmap cached = cache.get(key);
            if (cached != null) return cached;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the dimensions. The stream is reopened for the real decode
            // because this pass consumed it.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize =
                    ContactPhotoImages.sample(bounds.outWidth, bounds.outHeight, size << 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
            if (decoded != null) {
                Bitmap original = decoded;
                try {
                    decoded = ContactPhotoImages.thumbnail(decoded, size);
                } catch (Throwable throwable) {
                    original.recycle();
                    throw throwable;
                }
                // The original is recycled only when thumbnail returned a different bitmap; if it
                // returned the same one, that bitmap is still needed.
                if (decoded != original) original.recycle();
            }
            // If the cache was cleared while decoding, the bitmap only goes
            // to the waiting request.
            if (decoded != null && epoch == cacheVersion) {
                cache.put(key, decoded);
            }
            return decoded;
        }

        /** Fetches and decodes a contact photo from the given phone. */
        public Bitmap remoteImage(GrandPhone phone, String lookup, String number, int size) {
            return ContactPhotoTransfer.decode(phone.getContactPhoto(lookup, number, size), size);
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
        }

        @Override
        public void onLowMemory() {
            clear();
        }

        @Override
        public void onTrimMemory(int level) {
            // Any level at or above TRIM_MEMORY_RUNNING_LOW empties the cache, background levels
            // included.
            if (level >= TRIM_MEMORY_RUNNING_LOW) {
                clear();
            }
        }
    }
}
