/*
 * Provides one outline provider class that picks its shape from a kind byte. Kind 0 copies a chip
 * drawable's outline, 1 sets a rounded rectangle from a clip delegate, and any other value uses a
 * delegate's path. The target must match the kind or the cast fails.
 */
package unnamed;

import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;

public final class OutlineProviderDispatcher extends ViewOutlineProvider {
    public final byte kind;
    public final Object target;

    public OutlineProviderDispatcher(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        switch (this.kind) {
            case 0:
                ChipSurfaceDrawable chipDrawable = ((Chip) this.target).e;
                if (chipDrawable != null) {
                    chipDrawable.getOutline(outline);
                    return;
                } else {
                    // With no chip drawable the outline is made fully transparent.
                    outline.setAlpha(0.0f);
                    return;
                }
            case 1:
                ShapeClipDelegate delegate = (ShapeClipDelegate) this.target;
                // A null shape model or empty mask bounds leaves the outline unchanged.
                if (delegate.shapeModel != null && !delegate.maskBounds.isEmpty()) {
                    RectF bounds = delegate.maskBounds;
                    // The bounds are cut down to int, so a left edge of 10.7 becomes 10; the
                    // corner radius stays a float.
                    outline.setRoundRect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom, delegate.cornerRadius);
                    return;
                }
                return;
            default:
                PathClipDelegate pathDelegate = (PathClipDelegate) this.target;
                Path path = pathDelegate.shapePath;
                // An empty path is skipped, leaving the outline unchanged.
                if (!path.isEmpty()) {
                    outline.setPath(path);
                    return;
                }
                return;
        }
    }
}
