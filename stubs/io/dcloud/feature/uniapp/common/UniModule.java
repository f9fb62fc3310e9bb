// Stand-in for the DCloud uni-app runtime: the base class of a native plugin module.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {

    /** The runtime instance that loaded the module; the host sets it. */
    public Instance mUniSDKInstance;

    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
