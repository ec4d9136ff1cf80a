package com.nordedex.ksp;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import physics.GameSimulation;
import sound.SoundManager;

/**
 * Runs Kickshot in MicroEmulator as org.microemu.app.Headless does, with a memory record store, and
 * works its keys, menu and screen for the tests. Each test class runs in a JVM of its own.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53;

    /** Starts the MIDlet, answers the mute prompt, passes the title and waits on the idle main menu. */
    public static void boot(final boolean mute) {
        launch();
        answer(mute);
    }

    /** Starts the MIDlet and waits on the mute prompt. */
    public static void launch() {
        Headless.main(new String[] {"--appclassloader", "system", Kickshot.class.getName()});
        await(() -> GameState.view != null && GameState.view.state == 1);
    }

    /** Answers the mute prompt, passes the title and waits on the idle main menu. */
    public static void answer(final boolean mute) {
        press(mute ? LEFT_SOFT : RIGHT_SOFT);
        await(() -> GameState.view.state == 3);
        press(LEFT_SOFT);
        await(() -> GameState.view.state == 5 && (Integer) get(GameMenu.class, "phase") == 2);
    }

    /** With the game loop running: picks a row of the idle menu with the left soft key. */
    public static void pick(int row) {
        await(() -> (Integer) get(GameMenu.class, "phase") == 2);
        for (int i = 0; i < row; i++)
            GameState.menu.moveDown();
        press(LEFT_SOFT);
        await(() -> (Integer) get(GameMenu.class, "phase") != 2);
    }

    /** A new menu and table on the idle main menu, made as GameView.loadAssets makes them. */
    public static void restart() {
        GameState.view.menu = new GameMenu();
        GameState.view.physics = GameState.simulation = new GameSimulation();
        GameState.view.state = 5;
        screen();
    }

    /** Boots with sound off and ends the game loop, so that a test alone drives the menu and the table. */
    public static void bootWithoutLoop() throws Exception {
        boot(true);
        stopLoop();
    }

    /** Ends the game loop, so that a test alone drives the menu and the table. */
    public static void stopLoop() throws Exception {
        set(GameState.view, "running", false);
        ((Thread) get(GameState.view, "gameThread")).join(5000);
    }

    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Paints the menu for the given number of frames, as GameView's loop does in state 5. */
    public static void frames(int count) {
        Graphics g = Image.createImage(176, 220).getGraphics();
        for (int i = 0; i < count; i++)
            GameState.menu.paint(g);
    }

    /** Moves the cursor down from the first row to the given one and selects it. */
    public static void choose(int row) {
        for (int i = 0; i < row; i++)
            GameState.menu.moveDown();
        GameState.menu.select();
    }

    /** The menu screen once a slide has ended. */
    public static int screen() {
        frames(30);
        return (Integer) get(GameState.menu, "screenState");
    }

    /** SoundManager's music player, null while none is built. */
    public static Player music() {
        return (Player) get(SoundManager.class, "musicPlayer");
    }

    /** The game screen's current frame. */
    public static Image display() {
        return (Image) get(GameState.view, "offscreenBuffer");
    }

    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) {
        for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
