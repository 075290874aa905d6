package com.dorviria.widget;

import android.graphics.Bitmap;

/**
 * The app's side of a game view. All calls come on the view's GL thread.
 */
public interface IGameController {
    String getGameResPath();

    void onGameStart();

    void onShot(Bitmap bitmap);
}
