package com.dorviria.widget;

/**
 * A view that runs a game on the engine for an IGameController.
 */
public interface IGameView {
    void setGameController(IGameController controller);

    void startGame();

    void endGame();

    void pauseGame();

    void resumeGame();

    void shot();
}
