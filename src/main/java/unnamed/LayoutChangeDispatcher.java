/*
 * Provides one layout-change listener class that picks its handler from a kind byte, so several
 * owners can share it. Kind 0 forwards to a BaseActivity, 1 schedules a carousel relayout, 2
 * forwards to a contact photo task, and any other value resizes a navigation bar item's indicator
 * to fit the view that changed. The target object must match the kind or the cast throws
 * ClassCastException.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.quavotro.launcher.grandlauncher.contacts.ContactPhotoBinder;
import com.quavotro.launcher.grandlauncher.contacts.ContactPhotoBindTask;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.navigation.NavigationBarItemView;

public final class LayoutChangeDispatcher implements View.OnLayoutChangeListener {
    public final byte kind;
    public final Object target;

    public LayoutChangeDispatcher(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        switch (this.kind) {
            case 0:
                BaseActivity.handleLayoutChange((BaseActivity) this.target, v, l, t, r, b, oldL, oldT, oldR, oldB);
                return;
            case 1:
                CarouselLayoutManager layoutManager = (CarouselLayoutManager) this.target;
                // A change from 100x50 to 100x50 returns early; any width or height change posts a
                // relayout task to the view's queue, so it runs after the current layout pass.
                int width = r - l;
                int height = b - t;
                // relayout only when the size actually changed
                if (width == oldR - oldL) {
                    if (height == oldB - oldT) {
                        return;
                    }
                }
                v.post(new CarouselRelayoutTask(layoutManager, (byte) 6));
                return;
            case 2:
                ContactPhotoBinder.forwardLayoutChange((ContactPhotoBindTask) this.target, v, l, t, r, b, oldL, oldT, oldR, oldB);
                return;
            default:
                // Every kind other than 0, 1 and 2 reaches this branch.
                NavigationBarItemView itemView = (NavigationBarItemView) this.target;
                int[] stateSet = NavigationBarItemView.j0_2;
                View view = itemView.r;
                View activeIndicatorView = itemView.t;
                // Visibility 0 is View.VISIBLE; only a visible active indicator with a badge has
                // the badge bounds matched to its drawing rectangle.
                if (activeIndicatorView.getVisibility() == 0) {
                    BadgeIndicator badgeDrawable = itemView.a0;
                    if (badgeDrawable != null) {
                        Rect rect = new Rect();
                        activeIndicatorView.getDrawingRect(rect);
                        badgeDrawable.setBounds(rect);
                        badgeDrawable.j(activeIndicatorView, null);
                    }
                }
                FrameLayout.LayoutParams indicatorLayoutParams = (FrameLayout.LayoutParams) itemView.q.getLayoutParams();
                int rightMargin = indicatorLayoutParams.rightMargin;
                int leftMargin = indicatorLayoutParams.leftMargin;
                // The size includes the margins of the q view's layout params, so a width of 40
                // with margins of 8 and 8 gives 56.
                int measuredWidth = (r - l) + rightMargin + leftMargin;
                int bottomMargin = indicatorLayoutParams.bottomMargin;
                int topMargin = indicatorLayoutParams.topMargin;
                int measuredHeight = (b - t) + bottomMargin + topMargin;
                boolean changed = true;
                // Resizing is done only when b0 is 1 and S is -2; otherwise the layout params are
                // left as they are.
                if (itemView.b0 == 1 && itemView.S == -2) {
                    FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    boolean widthChanged;
                    if (itemView.S == -2 && view.getMeasuredWidth() != measuredWidth) {
                        // The new width is never below the measured content width and is otherwise
                        // capped by Q and the item width less twice V. With 56, Q 80, item width
                        // 100 and V 12 the width is max(56, min(80, 76)) = 76.
                        viewLayoutParams.width = Math.max(measuredWidth, Math.min(itemView.Q, itemView.getMeasuredWidth() - (itemView.V << 1)));
                        widthChanged = true;
                    } else {
                        widthChanged = false;
                    }
                    // Height only grows to fit; if it is already tall enough, the params are
                    // applied only when the width changed.
                    if (view.getMeasuredHeight() < measuredHeight) {
                        viewLayoutParams.height = measuredHeight;
                    } else {
                        changed = widthChanged;
                    }
                    if (changed) {
                        view.setLayoutParams(viewLayoutParams);
                    }
                }
                return;
        }
    }
}
