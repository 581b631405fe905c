package com.dorverel.app;

import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet for the application
 */
public class JMIDlet extends MIDlet {
    public static GameState gameCore = null;
    public static JMIDlet current = null;
    public static long lastClickTime;

    public JMIDlet() {
        current = this;
    }

    /**
     * Start the application
     */
    @Override
    public void startApp() {
        // GameState is built and initialised only on the first start. Later starts only resume it.
        if (gameCore == null) {
            gameCore = new GameState(this, javax.microedition.lcdui.Display.getDisplay(this));
            gameCore.init();
        }
        gameCore.resume();
    }

    public void handlePause(boolean loseFocus) {
        if (gameCore != null) {
            GameState.pauseAll();
        }
    }

    @Override
    public void pauseApp() {
        // Calls gameCore without a null check, so this assumes startApp has already run.
        gameCore.pause();
    }
}
