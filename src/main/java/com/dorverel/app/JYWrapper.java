/*
 * Starts the game in two stages on top of the base MIDlet. The constructor loads /Config.ini into
 * the shared config and sets up key maps, and the first startApp shows a GameCanvas that runs the
 * "BEG" script on its own thread. The base startApp, which builds GameState once and resumes it,
 * is reached only through startGame or through a later startApp while the canvas is paused.
 */
package com.dorverel.app;

import java.io.InputStream;

import com.dorverel.font.GameCore;

/**
 * MIDlet wrapper for the game
 */
public class JYWrapper extends JMIDlet {
    public static IniFile config;
    public static int displayWidth;
    public static int displayHeight;
    public static JYWrapper wrapper;
    public static boolean soundEnabled = false;
    private static GameCanvas loader = null;
    private Thread thread;

    public JYWrapper() {
        wrapper = this;
        config = new IniFile();

        // Config.ini is read while the object is constructed. If it fails, the game pauses and
        // calls notifyDestroyed, as it does when the game fails to start or resume.
        InputStream in = GameCore.openResource("/Config.ini");
        try {
            config.load(in);
            GameCore.initKeyMaps();
        } catch (Exception e) {
            e.printStackTrace();
            handlePause(true);
            notifyDestroyed();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void startApp() {
        // The canvas is static and is built only once, so a second wrapper instance would reuse
        // it.
        if (loader == null) {
            loader = new GameCanvas();
        }
        // currentScript is static, so the "BEG" script is loaded on the first start only; later
        // starts keep whatever script is current.
        if (GameCanvas.currentScript == null) {
            GameCanvas.currentScript = "BEG";
            loader.loadScript(GameCanvas.currentScript);
        }
        // The first start only shows the canvas and starts its thread. Later starts reach the base
        // startApp only while the canvas reports paused.
        if (thread == null) {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(loader);
            thread = new Thread(loader);
            thread.start();
        } else if (loader.paused) {
            try {
                super.startApp();
            } catch (Exception e) {
                e.printStackTrace();
                handlePause(true);
                notifyDestroyed();
            }
        }
    }

    @Override
    public void handlePause(boolean loseFocus) {
        try {
            super.handlePause(loseFocus);
        } catch (Exception e) {
        }
    }

    @Override
    public void pauseApp() {
        // Pauses reach the game only after the canvas thread exists and the canvas is paused; any
        // other pause is ignored.
        if (thread != null && loader.paused) {
            super.pauseApp();
        }
    }

    /**
     * Starts or resumes the game through the base startApp. A failure ends the MIDlet in the same
     * way as in startApp.
     */
    public void startGame() {
        try {
            super.startApp();
        } catch (Exception e) {
            e.printStackTrace();
            handlePause(true);
            notifyDestroyed();
        }
    }
}
