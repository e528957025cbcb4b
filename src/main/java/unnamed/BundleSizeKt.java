/*
 * Provides static helpers that store a Size or SizeF in a Bundle under the given key by calling
 * the Bundle's matching put method.
 */
package unnamed;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

public abstract class BundleSizeKt {
    public static final void putSize(Bundle bundle, String str, Size size) {
        bundle.putSize(str, size);
    }

    public static final void putSizeF(Bundle bundle, String str, SizeF sizeF) {
        bundle.putSizeF(str, sizeF);
    }
}
