/*
 * Builds window insets by forwarding each setter to a platform WindowInsets.Builder, then wraps
 * the built platform insets in a WindowInsetsHolder.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsBuilderImpl extends InsetsBuilderBase {
    public final WindowInsets.Builder builder;

    public InsetsBuilderImpl() {
        builder = new WindowInsets.Builder();
    }

    public InsetsBuilderImpl(WindowInsetsHolder insets) {
        super(insets);
        WindowInsets windowInsets = insets.toWindowInsets();
        // A holder with no platform insets falls back to an empty builder instead of copying from
        // one.
        builder = windowInsets != null ? new WindowInsets.Builder(windowInsets) : new WindowInsets.Builder();
    }

    @Override
    public void setSystemWindowInsets(InsetValues systemWindowInsets) {
        InsetsApi.setSystemWindowInsets(this.builder, systemWindowInsets.toPlatformInsets());
    }

    @Override
    public void setStableInsets(InsetValues stableInsets) {
        InsetsApi.setStableInsets(this.builder, stableInsets.toPlatformInsets());
    }

    @Override
    public WindowInsetsHolder build() {
        // The base-class step runs before the builder produces its insets, so anything it sets is
        // included in the result.
        applyPendingInsets();
        WindowInsetsHolder result = WindowInsetsHolder.wrap(this.builder.build(), null);
        result.impl.setOverrides(null);
        return result;
    }
}
