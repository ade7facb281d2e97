// Stand-in for the crash-reporting framework's core kit, with its builder.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    public final boolean disabled;

    public CrashlyticsCore() {
        this(false);
    }

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        public boolean disabled;

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
