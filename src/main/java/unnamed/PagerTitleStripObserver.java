/*
 * Connects a ViewPager to its PagerTitleStrip. Scroll events, adapter swaps and data changes each
 * make the strip update its titles and position.
 */
package unnamed;

import android.database.DataSetObserver;

import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

public final class PagerTitleStripObserver extends DataSetObserver implements PageScrollListener, AdapterChangeListener {
    public final PagerTitleStrip strip;

    public PagerTitleStripObserver(PagerTitleStrip titleStrip) {
        this.strip = titleStrip;
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float offset) {
        // Past the halfway point the next page counts as centred, so page 2 at offset 0.6 passes
        // 3.
        if (offset > 0.5f) {
            i++;
        }
        // False here, where onChanged passes true.
        this.strip.c(offset, i, false);
    }

    @Override
    public final void onAdapterChanged(ViewPager viewPager) {
        this.strip.a();
    }

    @Override
    public final void onChanged() {
        float offset;
        PagerTitleStrip titleStrip = this.strip;
        int currentCenterPageIndex = titleStrip.a.getCurrentItem();
        titleStrip.a.getAdapter();
        // The strip is rebuilt for the current page before it is positioned.
        titleStrip.b(currentCenterPageIndex);
        float lastOffset = titleStrip.f;
        // A negative stored offset is treated as 0.
        if (lastOffset >= 0.0f) {
            offset = lastOffset;
        } else {
            offset = 0.0f;
        }
        titleStrip.c(offset, titleStrip.a.getCurrentItem(), true);
    }
}
