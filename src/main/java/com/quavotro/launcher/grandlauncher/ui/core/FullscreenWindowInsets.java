package com.quavotro.launcher.grandlauncher.ui.core;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Collections;

/**
 * Manages window insets and paddings while the layout is drawn edge-to-edge,
 * including display cutouts.
 */
final class FullscreenWindowInsets {
    /**
     * Base paddings captured once, before any change. applyInsets adds the safe area to these
     * values, so repeated inset passes replace the padding rather than add up, and disabling
     * restores exactly these.
     */
    private final int rootLeft, rootTop, rootRight, rootBottom;
    private final int headerLeft, headerTop, headerRight, headerBottom;
    private final Rect waitPadding;
    private final boolean originalFitsSystemWindows;
    private final int originalCutoutMode;

    private final Window window;

    private final View root;
    private final View header;
    private final View waitOverlay;

    private final TextView time, date;

    private boolean enabled;
    private Insets safeArea = Insets.NONE;


    public FullscreenWindowInsets(
            Window window, View root, View header, TextView time, TextView date,
            View waitOverlay
    ) {
        this.window = window;
        this.root = root;
        this.header = header;

        // only handle the wait overlay if it's a direct child of the root.
        this.waitOverlay = waitOverlay != null && waitOverlay.getParent() == root ? waitOverlay : null;

        this.time = time;
        this.date = date;

        this.rootLeft = root.getPaddingLeft();
        this.rootTop = root.getPaddingTop();
        this.rootRight = root.getPaddingRight();
        this.rootBottom = root.getPaddingBottom();

        this.headerLeft = header != null ? header.getPaddingLeft() : 0;
        this.headerTop = header != null ? header.getPaddingTop() : 0;
        this.headerRight = header != null ? header.getPaddingRight() : 0;
        this.headerBottom = header != null ? header.getPaddingBottom() : 0;

        // remember the original wait overlay padding - only if overlay was a child of root
        this.waitPadding = this.waitOverlay == null ? new Rect() : new Rect(
                waitOverlay.getPaddingLeft(), waitOverlay.getPaddingTop(),
                waitOverlay.getPaddingRight(), waitOverlay.getPaddingBottom()
        );

        // restored when fullscreen is disabled again
        this.originalFitsSystemWindows = root.getFitsSystemWindows();
        // Below API 28 the cutout mode is never read or restored, so 0 is only a placeholder.
        this.originalCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? window.getAttributes().layoutInDisplayCutoutMode : 0;
    }

    /**
     * Runs on every inset dispatch while enabled. Paddings are always recomputed from the stored
     * base values.
     */
    private WindowInsetsCompat applyInsets(WindowInsetsCompat insets) {
        // safe area covers the display cutout (128) and the system bars (7)
        safeArea = Insets.max(
                insets.getInsetsIgnoringVisibility(128),
                insets.getInsets(7)
        );

        applyContentPadding();
        // The header takes the top safe-area value itself, so the root adds it only when there is
        // no header. When time and date fit beside the cutout, the header gets no extra top
        // padding.
        if (header != null) {
            final int top = canShowTextBesideCutout(insets)
                    ? 0
                    : safeArea.top;
            header.setPadding(
                    headerLeft, headerTop + top,
                    headerRight, headerBottom
            );
        }

        // consume the handled insets so the children don't apply them again; the builder picks its
        // implementation by API level itself
        final WindowInsetsCompat.Builder b = new WindowInsetsCompat.Builder(insets);
        // 135 is 128 + 7, the same cutout and system-bar types handled above.
        b.setInsets(135, Insets.NONE);
        b.setInsetsIgnoringVisibility(135, Insets.NONE);
        b.setDisplayCutout(null);
        insets = b.build();

        return insets;
    }

    /**
     * True only when both time and date can be drawn left and right of a cutout touching the top
     * edge. Always false below API 28, without a cutout, or without both text views.
     */
    private boolean canShowTextBesideCutout(WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        if (cutout == null ||
                time == null || date == null) {
            return false;
        }

        // Before the first layout the width is 0, so the display width is used instead.
        final int width = root.getWidth() > 0 ?
                root.getWidth() : root.getResources().getDisplayMetrics().widthPixels;

        for (Rect r : Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? Collections.<Rect>emptyList() : cutout.getBoundingRects()) {

            // Only cutouts starting at the top edge with some height count.
            if (r.top != 0 || r.bottom <= 0) {
                continue;
            }

            // A cutout touching the left or right edge leaves no room on one side.
            if (r.left <= 0 || r.right >= width) {
                continue;
            }

            // Example: width 1080, time text 200 px, density 2.75 (margin 22 px). The time spans
            // 170..370, so with the margin the cutout must start at x >= 392.
            final float timeWidth = width * 0.25f;
            final float timePixels = time.getPaint().measureText(time.getText().toString());

            // At least 8 px even on screens with density below 1.
            final float leftMargin = Math.max(
                8f, 8f * root.getResources().getDisplayMetrics().density
            );

            // the time, centered at a quarter of the width, must end left of the cutout
            if (timePixels/2f + timeWidth + leftMargin > r.left) {
                continue;
            }

            // Same example: the date spans 710..910, so the cutout must end at x <= 688. The first
            // cutout that passes decides.
            final float dateWidth = width * 0.75f;
            final float datePixels = date.getPaint().measureText(date.getText().toString());

            // the date, centered at three quarters of the width, must start right of the cutout
            if (dateWidth - datePixels/2f - leftMargin < r.right) {
                continue;
            }

            // safe to use both
            return true;
        }

        return false;
    }

    /**
     * With the overlay visible, the root has no padding and the overlay spans the whole root. Its
     * content is kept inside the safe area by its own padding: root base + safe area + overlay
     * base.
     */
    private void applyContentPadding() {
        if (waitOverlay != null && waitOverlay.getVisibility() == View.VISIBLE) {
            root.setPadding(0, 0, 0, 0);
            waitOverlay.setPadding(
                    rootLeft + safeArea.left + waitPadding.left,
                    rootTop + safeArea.top + waitPadding.top,
                    rootRight + safeArea.right + waitPadding.right,
                    rootBottom + safeArea.bottom + waitPadding.bottom
            );
        }
        else {
            root.setPadding(
                    rootLeft + safeArea.left,
                    rootTop + (header == null ? safeArea.top : 0),
                    rootRight + safeArea.right,
                    rootBottom + safeArea.bottom
            );

            restoreWaitPadding();
        }
    }

    private void restoreWaitPadding() {
        if (waitOverlay != null) {
            waitOverlay.setPadding(
                    waitPadding.left, waitPadding.top,
                    waitPadding.right, waitPadding.bottom
            );
        }
    }

    /**
     * Safe to call repeatedly. The listener is installed and removed only on a state change, and
     * window attributes are written only when they differ.
     */
    public void setFullscreen(boolean fullscreen) {
        final boolean enabled = this.enabled;

        // apply
        if (fullscreen) {
            // the listener is only installed once, while enabled
            if (!enabled) {
                this.enabled = true;

                // fullscreen => manually manage insets
                root.setFitsSystemWindows(false);
                ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) ->
                    applyInsets(insets)
                );
            }

            // let the content draw into the cutout area.
            final int sys = Build.VERSION.SDK_INT;
            if (sys >= Build.VERSION_CODES.P) {
                final WindowManager.LayoutParams attr = window.getAttributes();

                // we handle the cutout by ourselves (see applyInsets)
                final int cutoutMode = sys >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS :
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

                // Writing the attributes only on a change avoids a needless window relayout.
                if (attr.layoutInDisplayCutoutMode != cutoutMode) {
                    attr.layoutInDisplayCutoutMode = cutoutMode;
                    window.setAttributes(attr);
                }
            }

            // draw behind the system bars
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // apply changes
            ViewCompat.requestApplyInsets(root);
        }
        // disable fullscreen
        else if (enabled) {
            this.enabled = false;
            this.safeArea = Insets.NONE;

            // The listener is removed first, so a later inset dispatch cannot reapply paddings
            // after they are restored below.
            ViewCompat.setOnApplyWindowInsetsListener(root, null);

            // restore options from before
            root.setFitsSystemWindows(originalFitsSystemWindows);
            root.setPadding(rootLeft, rootTop, rootRight, rootBottom);
            restoreWaitPadding();
            if (header != null) {
                header.setPadding(headerLeft, headerTop, headerRight, headerBottom);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final WindowManager.LayoutParams attr = window.getAttributes();
                attr.layoutInDisplayCutoutMode = originalCutoutMode;
                window.setAttributes(attr);
            }

            // fit the content inside the system bars again
            WindowCompat.setDecorFitsSystemWindows(window, true);

            // The controller needs a window-attached view.
            if (root.isAttachedToWindow()) {
                // the compat controller picks its implementation by API level itself
                final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, root);

                // system bars (7)
                controller.show(7);
            }

            // update paddings, and cutout pos
            ViewCompat.requestApplyInsets(root);
        }
    }

    /**
     * Call after changing the overlay visibility, because applyContentPadding picks its branch
     * from it. Does nothing while fullscreen is off, where base paddings apply.
     */
    public void updateWaitOverlayInsets() {
        if (enabled && waitOverlay != null) {
            applyContentPadding();
        }
    }
}
