/*
 * Implements several callbacks in one class, and the owner object is cast to a different type by
 * each one. The constructor used therefore decides which methods may run, because a mismatched
 * owner throws ClassCastException. The closing flag also changes meaning with the caller: a
 * re-entrancy guard for menu closing, the fallback result for text direction, or a switch for
 * gesture insets on a bottom sheet. onCloseMenu and onOpenSubMenu forward to the owner's window
 * callback, onApplyWindowInsets pads and positions a bottom sheet view, and isRtlText scans text
 * for its first strong direction.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class DismissablePanelCallback implements RelativeInsetsListener, PanelMenuCallback {
    /**
     * Starts false unless a constructor sets it, and is read by every method except onOpenSubMenu.
     */
    public boolean closing;
    public final Object owner;

    public DismissablePanelCallback(Object obj, boolean suppressMenuItems) {
        this.closing = suppressMenuItems;
        this.owner = obj;
    }

    @Override
    public final void onCloseMenu(PanelMenu menu, boolean allMenusAreClosing) {
        ActionMenuPresenterHolder outer = (ActionMenuPresenterHolder) this.owner;
        // guards against re-entrant close callbacks
        if (this.closing) {
            return;
        }
        this.closing = true;
        ActionMenuView actionMenuView = outer.decorToolbar.a.a;
        if (actionMenuView != null) {
            androidx.appcompat.widget.b presenter = actionMenuView.t;
            if (presenter != null) {
                presenter.d();
                OverflowPopupHelper popupHelper = presenter.s;
                if (popupHelper != null && popupHelper.isShowing()) {
                    popupHelper.popup.dismiss();
                }
            }
        }
        outer.windowCallback.onPanelClosed(108, menu);
        this.closing = false;
    }

    public final boolean isClosing() {
        return this.closing;
    }

    /**
     * Returns true when the first strongly directional character within the first count characters
     * is right-to-left, false when it is left-to-right, and otherwise returns the closing flag as
     * the default.
     */
    public final boolean isRtlText(CharSequence text, int count) {
        // Null text, a negative count or a count past the text length goes to
        // ArgumentChecks.onInvalidArguments, and the method returns false if that call returns.
        if (text == null || count < 0 || text.length() - count < 0) {
            ArgumentChecks.onInvalidArguments();
            return false;
        }
        // With no direction algorithm as owner, no scan is made and the default is returned.
        if ((DirectionAlgorithm) this.owner == null) {
            return isClosing();
        } else {
            // 0: first strong character is right-to-left, 1: left-to-right, 2: none found yet
            int state = 2;
            // The loop ends at the first strong character because state then leaves 2. For "12ab",
            // the digits hit the default branch and 'a' (LEFT_TO_RIGHT, 0) ends the scan with
            // false.
            for (int index = 0; index < count && state == 2; index++) {
                switch (Character.getDirectionality(text.charAt(index))) {
                    case 0:
                    case 14:
                    case 15:
                        state = 1;
                        break;
                    case 1:
                    case 2:
                    case 16:
                    case 17:
                        state = 0;
                        break;
                    default:
                        state = 2;
                        break;
                }
            }
            if (state == 0) {
                return true;
            }
            if (state == 1) {
                return false;
            }
            return isClosing();
        }
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper insets, RelativePaddingValues initialPadding) {
        InsetsImpl inner = insets.impl;
        InsetValues systemBarInsets = inner.getInsets(7);
        InsetValues gestureInsets = inner.getInsets(32);
        BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) this.owner;
        int insetTop = systemBarInsets.top;
        int insetRight = systemBarInsets.right;
        int insetLeft = systemBarInsets.left;
        // The top system inset is stored on the behavior on every call, whatever the flags.
        bottomSheetBehavior.w = insetTop;
        boolean isRtl = CompatUtils.isLayoutRtl(view);
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        boolean paddingBottomSystemWindowInsets = bottomSheetBehavior.o;
        if (paddingBottomSystemWindowInsets) {
            // Bottom padding is the system bottom inset plus the initial bottom padding, and the
            // inset is also saved on the behavior; an inset of 48 with an initial 16 gives 64.
            paddingBottom = (bottomSheetBehavior.v = insets.systemBottomInset()) + initialPadding.bottom;
        }
        if (bottomSheetBehavior.p) {
            // In right-to-left layout the left edge is the end edge, so left padding adds the
            // initial end padding to the left inset, and right padding mirrors this.
            paddingLeft = (isRtl ? initialPadding.end : initialPadding.start) + insetLeft;
        }
        if (bottomSheetBehavior.q) {
            paddingRight = (isRtl ? initialPadding.start : initialPadding.end) + insetRight;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean shouldUpdate = false;
        boolean updateLeftMargin = bottomSheetBehavior.s;
        // Each margin is written only if it differs from the inset.
        if (updateLeftMargin && marginLayoutParams.leftMargin != insetLeft) {
            marginLayoutParams.leftMargin = insetLeft;
            shouldUpdate = true;
        }
        boolean updateRightMargin = bottomSheetBehavior.t;
        if (updateRightMargin && marginLayoutParams.rightMargin != insetRight) {
            marginLayoutParams.rightMargin = insetRight;
            shouldUpdate = true;
        }
        boolean updateTopMargin = bottomSheetBehavior.u;
        if (updateTopMargin && marginLayoutParams.topMargin != systemBarInsets.top) {
            marginLayoutParams.topMargin = systemBarInsets.top;
            shouldUpdate = true;
        }
        // setLayoutParams runs at most once, and only when some margin actually changed.
        if (shouldUpdate) {
            view.setLayoutParams(marginLayoutParams);
        }
        // Top padding is kept as it is; only left, right and bottom follow the insets.
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        // Here the flag selects whether the gesture bottom inset is stored on the behavior.
        if (this.closing) {
            bottomSheetBehavior.m = gestureInsets.bottom;
        }
        if (paddingBottomSystemWindowInsets || this.closing) {
            // The behavior's Q() runs only when the bottom padding or the gesture inset was
            // updated by this call.
            bottomSheetBehavior.Q();
        }
        return insets;
    }

    @Override
    public final boolean onOpenSubMenu(PanelMenu menu) {
        ((ActionMenuPresenterHolder) this.owner).windowCallback.onMenuOpened(108, menu);
        return true;
    }

    /**
     * Leaves closing false, so isRtlText falls back to false.
     */
    public DismissablePanelCallback(Object obj) {
        this.owner = obj;
    }

    public DismissablePanelCallback(DirectionAlgorithm algorithm, boolean defaultIsRtl) {
        this(algorithm);
        this.closing = defaultIsRtl;
    }

    /**
     * Any nonzero i sets the flag; the interceptor array is kept as the owner.
     */
    public DismissablePanelCallback(int i, ChainLink[] interceptors) {
        this.closing = i != 0;
        this.owner = interceptors;
    }
}
