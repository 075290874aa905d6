package com.dorviria.xeengine.ar;

/**
 * The AR module that XE3DEngine hands to the director once the AR libraries are loaded.
 */
public class ARCore {

    private static class HOLDER {
        private static final ARCore sInstance = new ARCore();
    }

    public static ARCore getInstance() {
        return HOLDER.sInstance;
    }

    private ARCore() {
    }
}
