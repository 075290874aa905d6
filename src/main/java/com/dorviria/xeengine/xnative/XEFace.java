package com.dorviria.xeengine.xnative;

/**
 * Face tracking state shared with the engine's callers.
 */
public class XEFace {
    /**
     * Whether the tracked face was lost; switching cameras resets it.
     */
    public static boolean hasFaceLost = false;
}
