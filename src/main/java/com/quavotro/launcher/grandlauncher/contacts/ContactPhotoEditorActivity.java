/*
 * Lets the user pick which raw contact receives the photo, take or choose a picture, crop it to a
 * square with step buttons, and then save or delete the photo. The activity rebuilds its whole
 * layout in render() each time the model's updates LiveData fires, and it routes clicks through a
 * map from views to Runnables. EditorModel holds the editing state across configuration changes.
 * It runs image, file and contact work one job at a time on a single background thread and posts
 * an update when each job ends. Paths, rotation and crop are also written to the saved-instance
 * bundle so a restarted process can reload them, and only files inside the cache working directory
 * are accepted back.
 */
package com.quavotro.launcher.grandlauncher.contacts;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.core.MyButton;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ErrorReporter;

/**
 * Ekran edycji zdjęcia kontaktu. Stan edycji trzyma model, który przetrwa
 * obrót ekranu; operacje na obrazach i plikach działają poza głównym wątkiem.
 */
public class ContactPhotoEditorActivity extends SpeechBaseActivity {
    private static final String TAG = "EdycjaZdjeciaKontaktu";
    /**
     * Request codes passed to startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult branch on them.
     */
    private static final int PICK = 19021;
    private static final int CAPTURE = 19022;
    private static final int CONTACT_PERMISSION = 19023;
    private static final int CAMERA_PERMISSION = 19024;

    /**
     * State for one editing session. Fields are written both on the UI thread and by the worker
     * job, and busy keeps at most one job in flight at a time. The files list records every
     * working file so cleanup can delete them.
     */
    public static class EditorModel extends AndroidViewModel {
        /**
         * A job body that may throw; run() stores any exception in failure instead of letting it
         * escape.
         */
        interface Work { void run() throws Exception; }

        /**
         * Carries no data, since its value is always 0; the observer only uses it as a signal to
         * call render().
         */
        public final MutableLiveData<Integer> updates =
                new MutableLiveData<>(0);
        /**
         * A single thread, so jobs run in submission order; onCleared shuts it down.
         */
        private final ExecutorService worker =
                Executors.newSingleThreadExecutor();
        /**
         * Files created by newFile or accepted by ownedFile; discard deletes only files listed
         * here.
         */
        private final List<File> files = new ArrayList<>();

        long contactId;
        String initialLookup;
        /**
         * Raw contact chosen as the photo target, or -1 while none is chosen; render shows the
         * account list while it is negative.
         */
        long rawId = -1;
        ContactPhotoStore.Contact contact;
        /**
         * Pixel size limit for the exported photo, replaced by ContactPhotoStore.maximumSize once
         * the contact loads.
         */
        int maximum = ContactPhotoImages.MAXIMUM_PHOTO_SIZE;
        List<ContactPhotoStore.Target> targets = new ArrayList<>();
        Bitmap bitmap;
        File source;
        File cameraFile;
        ContactPhotoCrop crop;
        /**
         * Quarter turns from 0 to 3, applied as rotation * 90 degrees in decode.
         */
        int rotation;
        boolean adjusting;
        /**
         * Set only in run() on the main thread and cleared by the worker in finally; volatile so
         * each thread sees the other's write.
         */
        volatile boolean busy;
        Work pending;
        boolean saving;
        boolean saved;
        boolean initialized;
        /**
         * Set by the worker when a job fails; render shows one toast and clears it.
         */
        Exception failure;
        /**
         * Set by onCleared. After that, run refuses new jobs, and a job that is still running
         * deletes the working files itself.
         */
        private volatile boolean closed;

        public EditorModel(Application application) {
            super(application);
        }

        /**
         * Must be called on the main thread because it uses setValue. That immediate update makes
         * render show the wait screen before the job starts. Calls made while a job runs or after
         * onCleared are dropped silently.
         */
        public void run(Work work) {
            if (busy || closed) return;
            busy = true;
            updates.setValue(0);
            worker.execute(() -> {
                try {
                    work.run();
                } catch (Exception exception) {
                    failure = exception;
                    Log.w(TAG, "Nie udała się operacja na zdjęciu kontaktu",
                            exception);
                } catch (OutOfMemoryError exception) {
                    // An out-of-memory error, for example while decoding a large image, is stored
                    // as an IOException so render reports it like any other failure.
                    failure = new IOException("Brak pamięci na zdjęcie",
                            exception);
                    Log.w(TAG, "Brak pamięci podczas edycji zdjęcia", exception);
                } finally {
                    // busy is cleared before the update is posted, so the render that follows on
                    // the main thread sees the job as finished and can start a pending one. If the
                    // model was cleared in the meantime, this thread does the cleanup that
                    // onCleared skipped.
                    busy = false;
                    if (closed) cleanup();
                    else updates.postValue(0);
                }
            });
        }

        /**
         * A photo handed back while another job runs (the contact still loading after Android
         * ended the process) waits in pending; render starts it once that job is over.
         */
        public void runResult(Work work) {
            // Holds only one queued job; a second result arriving while busy replaces the first.
            if (busy) pending = work;
            else run(work);
        }

        /**
         * Reads source into a preview, passing 512 as the size argument on low-RAM devices and
         * 1024 otherwise, and applies the rotation. It then starts a fresh crop over the whole new
         * bitmap, so any earlier crop position and zoom are reset.
         */
        public void decode() throws IOException {
            boolean low = false;
            ActivityManager manager =
                    (ActivityManager) getApplication().getSystemService(
                            Context.ACTIVITY_SERVICE);
            if (manager != null) low = manager.isLowRamDevice();
            Bitmap decoded = ContactPhotoImages.preview(source,
                    low ? 512 : 1024);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation * 90f);
                Bitmap turned = Bitmap.createBitmap(decoded, 0, 0,
                        decoded.getWidth(), decoded.getHeight(), matrix, true);
                // createBitmap may return the same object when nothing changes, so the original is
                // recycled only when a new bitmap was made.
                if (turned != decoded) decoded.recycle();
                decoded = turned;
            }
            bitmap = decoded;
            crop = new ContactPhotoCrop(bitmap.getWidth(), bitmap.getHeight());
        }

        /**
         * Square crop region in bitmap pixels; for example left 100, top 50 and side 400 give
         * Rect(100, 50, 500, 450). Requires crop to be non-null.
         */
        public android.graphics.Rect rectangle() {
            return new android.graphics.Rect(crop.left(), crop.top(),
                    crop.left() + crop.side(), crop.top() + crop.side());
        }

        /**
         * Sets saving before run so the wait screen hides its Back button; on success, saved makes
         * render set RESULT_OK and finish. When remove is true, the photo of the chosen raw
         * contact is deleted instead of the crop being exported.
         */
        public void save(final boolean remove) {
            if (busy || closed) return;
            saving = true;
            run(() -> {
                try {
                    if (remove) {
                        ContactPhotoStore.delete(getApplication(), contact,
                                rawId);
                    } else {
                        // The exported JPEG is created in the working directory, so it is tracked
                        // and deleted along with the other files.
                        File output = newFile("prepared", ".jpg");
                        ContactPhotoImages.export(bitmap, rectangle(), maximum,
                                output);
                        ContactPhotoStore.save(getApplication(), contact, rawId,
                                output);
                    }
                    // Reached only when the delete or the store did not throw, so the refresh flag
                    // is never set after a failed save.
                    new LocalPreferences(getApplication()).setFlagMainMenuRefresh();
                    saved = true;
                } finally {
                    // Cleared in finally so that a failed save shows the Back button again.
                    saving = false;
                }
            });
        }

        /**
         * Creates a uniquely named temp file under cache/contact_photos and records it for
         * cleanup. If the directory cannot be created, it reports the error and returns null
         * instead of throwing.
         */
        public File newFile(String prefix, String suffix) throws IOException {
            File directory = new File(getApplication().getCacheDir(),
                    "contact_photos");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                ErrorReporter.report("Nie można utworzyć katalogu roboczego zdjęć");
                return null;
            }
            File file = File.createTempFile(prefix, suffix, directory);
            files.add(file);
            return file;
        }

        /**
         * Returns from the crop screen to the source choice; the source copy is deleted only if
         * this model tracks it.
         */
        public void dropPreview() {
            bitmap = null;
            crop = null;
            discard(source);
            source = null;
            adjusting = false;
        }

        /** Przyjmuje tylko pliki leżące bezpośrednio w katalogu roboczym. */
        public File ownedFile(String path) {
            if (path == null) return null;
            try {
                // Canonical paths resolve ".." segments and symbolic links, so a path such as
                // contact_photos/../x resolves outside the directory and the parent check refuses
                // it.
                File candidate = new File(path).getCanonicalFile();
                File directory = new File(getApplication().getCacheDir(),
                        "contact_photos").getCanonicalFile();
                if (!candidate.getParentFile().equals(directory)) return null;
                // Recorded so that a file restored from the bundle is also deleted by discard and
                // cleanup.
                files.add(candidate);
                return candidate;
            } catch (IOException exception) {
                Log.w(TAG, "Nie można odtworzyć pliku roboczego zdjęcia",
                        exception);
                return null;
            }
        }

        /** Usuwa pozostawione pliki robocze starsze niż doba. */
        public void prune() {
            File[] candidates = new File(getApplication().getCacheDir(),
                    "contact_photos").listFiles();
            if (candidates == null) return;
            // 86,400,000 ms is 24 hours. Files currently in use as source or camera output are
            // kept whatever their age.
            long expiration = System.currentTimeMillis() - 86_400_000L;
            for (File candidate : candidates) {
                if (!candidate.equals(source)
                        && !candidate.equals(cameraFile)
                        && candidate.isFile()
                        && candidate.lastModified() < expiration
                        && !candidate.delete()) {
                    Log.w(TAG, "Nie można usunąć osieroconego pliku zdjęcia");
                }
            }
        }

        /**
         * Ignores null and any file not recorded in files, so a path this model neither created
         * nor accepted is never deleted.
         */
        public void discard(File file) {
            if (file != null && files.contains(file) && file.exists()
                    && !file.delete()) {
                Log.w(TAG, "Nie można usunąć roboczego pliku zdjęcia");
            }
        }

        /**
         * Deletes every recorded file. It is called from onCleared, or from the worker's finally
         * when a job was still running at clearing time.
         */
        private void cleanup() {
            for (File file : files) {
                if (file.exists() && !file.delete()) {
                    Log.w(TAG, "Nie można usunąć roboczego pliku zdjęcia");
                }
            }
        }

        @Override
        public void onCleared() {
            // closed is set before busy is checked; if a job is running, its finally sees closed
            // and cleans up instead.
            closed = true;
            // Lets a running job finish but accepts no new tasks.
            worker.shutdown();
            if (!busy) cleanup();
        }
    }

    /**
     * The onCreate bundle, kept for initialize, which may run later after the permission result.
     */
    private Bundle restored;
    /**
     * True while the contact permission request is outstanding. It is saved in the bundle so a
     * recreated activity does not ask a second time.
     */
    private boolean permissionPending;
    private EditorModel model;
    private LinearLayout content;
    /**
     * Maps each button made by button() to its action; cleared on every render so views from the
     * previous layout are dropped.
     */
    private final Map<View, Runnable> actions = new HashMap<>();

    /**
     * The ViewModelProvider returns the same EditorModel after a rotation. Observing updates
     * re-renders whenever a job starts or ends. Outside system-database mode the screen closes at
     * once; without contact access it asks once and then waits for onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_contact_photo_editor);
        content = findViewById(R.id.contactPhotoContent);
        model = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory())
                .get(EditorModel.class);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { backFromEditor(); }
                });
        restored = savedInstanceState;
        permissionPending = savedInstanceState != null
                && savedInstanceState.getBoolean("photo.permission");
        model.updates.observe(this, value -> render());
        if (DbCore.mode != DbCore.Mode.DatabaseSystem) {
            unavailable();
        } else if (hasContactAccess()) {
            initialize();
        } else if (!permissionPending) {
            permissionPending = true;
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS}, CONTACT_PERMISSION);
        }
    }

    /**
     * Read access is checked through ContactPhotoStore.canRead, while write access is checked
     * directly as WRITE_CONTACTS.
     */
    private boolean hasContactAccess() {
        return ContactPhotoStore.canRead(this)
                && checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs its setup once per model; after a rotation the model is already initialized, so only
     * render is needed. On the first run it reads the contact id and lookup key from the intent
     * and, if a bundle exists, the state saved before the process ended. It then starts a
     * background job with that bundle.
     */
    private void initialize() {
        if (model.initialized) {
            render();
            return;
        }
        model.initialized = true;
        model.contactId = getIntent().getLongExtra("com.quavotro.intent.extra.id", -1);
        model.initialLookup = getIntent().getStringExtra(
                ContactPhotoStore.EXTRA_LOOKUP);
        if (restored != null) {
            model.rawId = restored.getLong("photo.raw", -1);
            // Paths from the bundle go through ownedFile, so only files directly in the working
            // directory are reused.
            model.cameraFile = model.ownedFile(
                    restored.getString("photo.camera"));
            model.source = model.ownedFile(restored.getString("photo.source"));
            model.rotation = restored.getInt("photo.rotation");
            model.adjusting = restored.getBoolean("photo.adjusting");
        }
        model.run(new EditorWork(model, restored, (byte) 2));
    }

    /**
     * Throws the IOException from decode. When the contact is missing it reports this and returns,
     * leaving contact null so that render closes the screen.
     */
    static void loadContact(EditorModel model, Bundle restored) throws IOException {
        model.prune();
        model.contact = ContactPhotoStore.find(model.getApplication(),
                model.contactId, model.initialLookup, null);
        if (model.contact == null) {
            ErrorReporter.report("Kontakt jest niedostępny");
            return;
        }
        model.targets = ContactPhotoStore.targets(model.getApplication(), model.contact);
        model.maximum = ContactPhotoStore.maximumSize(model.getApplication());
        // With a single target, that target is chosen without asking.
        if (model.targets.size() == 1) model.rawId = model.targets.get(0).rawId;
        // A saved rawId is kept only if it still matches a target; for example, a saved 42 with
        // targets 17 and 23 becomes -1, and the account list is shown again.
        boolean valid = false;
        for (ContactPhotoStore.Target target : model.targets)
            valid |= target.rawId == model.rawId;
        if (!valid) model.rawId = -1;
        // A source that survived in the cache is decoded again. The saved crop center and zoom are
        // then applied, with the fresh crop's center and a zoom of 1 as defaults.
        if (model.source != null && model.source.isFile()) {
            model.decode();
            if (restored != null) model.crop.restore(
                    restored.getFloat("photo.x", model.crop.centerX),
                    restored.getFloat("photo.y", model.crop.centerY),
                    restored.getFloat("photo.zoom", 1));
        }
    }

    private void unavailable() {
        toast(R.string.contact_photo_unavailable, true);
        finish();
    }

    /**
     * Converts dp to pixels, rounding; for example, 80 dp at density 2.75 gives 220 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the whole screen from model state. It checks the cases in order: saved, waiting,
     * unavailable, target list, source choice, or crop editor.
     */
    private void render() {
        if (content == null || isFinishing() || isDestroyed()) return;
        // A result queued by runResult starts here once no job is running; its run posts an update
        // that calls render again.
        if (!model.busy && model.pending != null) {
            EditorModel.Work work = model.pending;
            model.pending = null;
            model.run(work);
            return;
        }
        content.removeAllViews();
        actions.clear();
        if (model.contact != null) {
            tvHeader.setText(getStringCustom(R.string.gl_photo) + "\n"
                    + model.contact.name);
        }
        // Checked before the wait screen, so the screen closes as soon as a save has succeeded.
        if (model.saved) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (model.failure != null) {
            toast(R.string.gl_action_failed, true);
            model.failure = null;
        }
        // The Back button is left out while saving, so a save cannot be abandoned from this
        // screen.
        if (model.busy || !model.initialized) {
            TextView wait = new TextView(this);
            wait.setText(getStringCustom(R.string.gl_please_wait));
            wait.setGravity(Gravity.CENTER);
            wait.setTextSize(24);
            wait.setTextColor(pref.getColorWindowText());
            content.addView(wait, new LinearLayout.LayoutParams(-1, 0, 1));
            if (!model.saving) addFixedButton(R.string.gl_back,
                    this::backFromEditor);
            return;
        }
        if (model.contact == null || model.targets.isEmpty()) {
            unavailable();
            return;
        }
        if (model.rawId < 0) {
            ScrollView scroll = new ScrollView(this);
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list);
            content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            int number = 0;
            for (ContactPhotoStore.Target target : model.targets) {
                // Targets with no account are labeled with the phone string, and buttons are
                // numbered from 1.
                String account = target.account == null
                        ? getStringCustom(R.string.gl_phone) : target.account;
                list.addView(button(account + " (" + (++number) + ")",
                        () -> {
                            model.rawId = target.rawId;
                            render();
                        }), buttonLayout(-1, dp(80), 0));
            }
            addButton(R.string.gl_back, this::backFromEditor);
        } else if (model.bitmap == null || model.crop == null) {
            addButton(R.string.gl_take_photo, this::openCamera);
            addButton(R.string.contact_photo_choose, this::openPicker);
            for (ContactPhotoStore.Target target : model.targets) {
                // Delete is offered only when the chosen raw contact already has a photo.
                if (target.rawId == model.rawId && target.hasPhoto) {
                    addButton(R.string.contact_photo_delete, () ->
                            showQuestion(getStringCustom(
                                    R.string.contact_photo_delete_question),
                                    (which, extra) -> {
                                // Only an answer of 1 starts the removal; any other answer just
                                // closes the question.
                                if (which == 1) model.save(true);
                                return true;
                            }));
                }
            }
            // Changing the target is offered only when there is more than one.
            if (model.targets.size() > 1) addButton(R.string.gl_save_to,
                    () -> {
                        model.rawId = -1;
                        render();
                    });
            addButton(R.string.gl_back, this::backFromEditor);
        } else {
            // Draws the crop square of the bitmap scaled into the largest centered square of the
            // view; for example, a 1080×1500 view gets a 1080 square starting at top 210.
            View square = new View(this) {
                private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                private final Rect source = new Rect();
                private final Rect destination = new Rect();
                @Override public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    int side = Math.min(getWidth(), getHeight());
                    int left = (getWidth() - side) / 2;
                    int top = (getHeight() - side) / 2;
                    source.set(model.crop.left(), model.crop.top(),
                            model.crop.left() + model.crop.side(),
                            model.crop.top() + model.crop.side());
                    destination.set(left, top, left + side, top + side);
                    canvas.drawBitmap(model.bitmap, source, destination, paint);
                }
            };
            square.setContentDescription(getStringCustom(R.string.gl_photo));
            content.addView(square, new LinearLayout.LayoutParams(-1, 0, 1));
            if (model.adjusting) {
                LinearLayout row = row();
                control(row, "−", R.string.contact_photo_zoom_out, () -> {
                    // 0.8333333 is 1/1.2, so one zoom-out undoes one zoom-in.
                    model.crop.scale(0.8333333f);
                    square.invalidate();
                });
                control(row, "↑", R.string.contact_photo_up, () -> {
                    model.crop.move(0, -1);
                    square.invalidate();
                });
                control(row, "+", R.string.contact_photo_zoom_in, () -> {
                    model.crop.scale(1.2f);
                    square.invalidate();
                });
                row = row();
                control(row, "←", R.string.contact_photo_left, () -> {
                    model.crop.move(-1, 0);
                    square.invalidate();
                });
                control(row, "↓", R.string.contact_photo_down, () -> {
                    model.crop.move(0, 1);
                    square.invalidate();
                });
                control(row, "→", R.string.contact_photo_right, () -> {
                    model.crop.move(1, 0);
                    square.invalidate();
                });
                row = row();
                row.addView(button(getStringCustom(R.string.contact_photo_rotate),
                        () -> model.run(() -> {
                            model.rotation = (model.rotation + 1) % 4;
                            model.decode();
                        })), buttonLayout(-1, -1, 0));
            } else {
                addFixedButton(R.string.contact_photo_adjust,
                        () -> {
                            model.adjusting = true;
                            render();
                        });
            }
            LinearLayout row = row();
            row.addView(button(getStringCustom(R.string.gl_save),
                    () -> model.save(false)), buttonLayout(0, -1, 1));
            row.addView(button(getStringCustom(R.string.gl_back),
                    () -> {
                        // Drops the preview and source copy, then shows the source choice again.
                        model.dropPreview();
                        render();
                    }), buttonLayout(0, -1, 1));
        }
    }

    /**
     * Adds a row 64 dp high to content and returns it so buttons can be placed in it.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        content.addView(row, new LinearLayout.LayoutParams(-1, dp(64)));
        return row;
    }

    private void control(LinearLayout row, String label, int name,
                         Runnable action) {
        View button = button(label, action);
        button.setContentDescription(getStringCustom(name));
        row.addView(button, buttonLayout(0, -1, 1));
    }

    private void addButton(int label, Runnable action) {
        content.addView(button(getStringCustom(label), action),
                buttonLayout(-1, 0, 1));
    }

    private void addFixedButton(int label, Runnable action) {
        content.addView(button(getStringCustom(label), action),
                buttonLayout(-1, dp(64), 0));
    }

    /**
     * Each button gets a fresh id and sends its clicks through onClick and the actions map.
     */
    private MyButton button(String label, Runnable action) {
        final MyButton button = (MyButton) getLayoutInflater().inflate(
                R.layout.layout_contact_photo_button, content, false
        );
        button.setId(View.generateViewId());
        button.setText(label);
        updateColorButton(button, true);
        actions.put(button, action);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * A size of -1 is MATCH_PARENT; a size of 0 with weight 1 shares the leftover space.
     */
    private LinearLayout.LayoutParams buttonLayout(int width, int height,
                                                   float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height, weight
        );
        int margin = getResources().getDimensionPixelSize(
                R.dimen.margin_keyboard_phone
        );
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    /**
     * While busy, leaving is allowed except during a save, and the job keeps running in the model.
     * With a preview open, Back returns to the source choice instead of closing.
     */
    private void backFromEditor() {
        if (model.busy) {
            if (!model.saving) finish();
        } else if (model.bitmap != null) {
            model.dropPreview();
            render();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Views missing from actions get only the base class handling.
        Runnable action = actions.get(view);
        if (action != null) action.run();
    }

    /**
     * On Android 13 and later it uses the system photo picker when a handler exists, and the
     * document opener otherwise. Either one returns a content Uri that is handled in
     * onActivityResult.
     */
    private void openPicker() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent motion = new Intent(
                    MediaStore.ACTION_PICK_IMAGES).setType("image/*");
            if (motion.resolveActivity(getPackageManager()) != null) picker = motion;
        }
        try {
            startActivityForResult(picker, PICK);
        } catch (ActivityNotFoundException | SecurityException exception) {
            Log.w(TAG, "Nie można otworzyć wyboru zdjęcia", exception);
            toast(R.string.gl_action_failed, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grants) {
        // A denied contact request closes the screen, while a denied camera request only shows a
        // message.
        if (code == CONTACT_PERMISSION) {
            permissionPending = false;
            if (hasContactAccess()) initialize();
            else {
                toast(R.string.gl_no_permissions, true);
                finish();
            }
        } else if (code == CAMERA_PERMISSION) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) openCamera();
            else toast(R.string.gl_no_permissions, true);
        } else {
            super.onRequestPermissionsResult(code, permissions, grants);
        }
    }

    /**
     * Without camera permission it only makes the request, and the result handler calls back here.
     * The output Uri comes from the FileProvider whose authority is the package name; the clip
     * data and flags grant the camera app write access to that Uri.
     */
    private void openCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
            return;
        }
        try {
            model.cameraFile = model.newFile("camera", ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName(),
                    model.cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.setClipData(ClipData.newRawUri("zdjęcie kontaktu", uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, CAPTURE);
        } catch (IOException | ActivityNotFoundException
                | SecurityException exception) {
            Log.w(TAG, "Nie można uruchomić aparatu dla kontaktu", exception);
            toast(R.string.gl_action_failed, true);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled capture deletes the camera file made for it; a cancelled pick leaves nothing
        // to clean up.
        if (result != RESULT_OK) {
            if (request == CAPTURE) {
                model.discard(model.cameraFile);
                model.cameraFile = null;
            }
            return;
        }
        if (request == CAPTURE && model.cameraFile != null) {
            final File file = model.cameraFile;
            // Queued through runResult because, after a process restart, the contact load may
            // still be running.
            model.runResult(new EditorWork(model, file, (byte) 0));
        } else if (request == PICK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            model.runResult(new EditorWork(model, uri, (byte) 1));
        }
    }

    /**
     * Uses the camera file directly as the source and resets rotation before decoding.
     */
    static void setSourceFile(EditorModel model, File file) throws IOException {
        model.source = file;
        model.rotation = 0;
        model.decode();
    }

    /**
     * Copies the picked content into the working directory so it can be decoded again after a
     * rotation or a process restart. It throws IOException once the copy passes 26,214,400 bytes
     * (25 MiB).
     */
    static void importSource(EditorModel model, Uri uri) throws IOException {
        File copy = model.newFile("source", ".image");
        try (InputStream input = model.getApplication()
                .getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(copy)) {
            if (input == null) throw new IOException("Wybrany plik jest niedostępny");
            byte[] buffer = new byte[8192];
            long copied = 0;
            int bytes;
            while ((bytes = input.read(buffer)) != -1) {
                copied += bytes;
                // Checked before writing, so the copy never exceeds the limit; a 30 MiB stream
                // read in full 8 KiB blocks fails on the 3,201st read.
                if (copied > 26214400) {
                    throw new IOException("Plik zdjęcia przekracza 25 MiB");
                }
                output.write(buffer, 0, bytes);
            }
        }
        model.source = copy;
        model.rotation = 0;
        model.decode();
    }

    /**
     * Saves everything that initialize and loadContact read back, and the paths are checked again
     * by ownedFile on restore. Crop values are written only while a preview exists; otherwise
     * loadContact falls back to defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("photo.permission", permissionPending);
        outState.putLong("photo.raw", model.rawId);
        outState.putString("photo.camera", model.cameraFile == null
                ? null : model.cameraFile.getPath());
        outState.putString("photo.source", model.source == null
                ? null : model.source.getPath());
        outState.putInt("photo.rotation", model.rotation);
        outState.putBoolean("photo.adjusting", model.adjusting);
        if (model.crop != null) {
            outState.putFloat("photo.x", model.crop.centerX);
            outState.putFloat("photo.y", model.crop.centerY);
            outState.putFloat("photo.zoom", model.crop.zoom);
        }
        super.onSaveInstanceState(outState);
    }
}
