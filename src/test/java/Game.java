import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game as MicroEmulator's Headless host runs it, with its frames drawn and its keys pressed by the test. */
final class Game {
    /**
     * Raw key codes handed straight to keyPressed. Negative codes stand for the soft and direction
     * keys, the others are Canvas digit or symbol codes.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final MagicCrystalsCanvas canvas;
    /**
     * Frames are painted into this 128 by 128 image, never onto the device's screen.
     */
    final Image screen = Image.createImage(128, 128);

    private Game(MagicCrystalsCanvas canvas) {
        this.canvas = canvas;
        // the test draws every frame itself, so the game's own repaint loop is stopped
        set("running", false);
        // Waiting for the thread to end keeps its frames from running alongside the test's own,
        // where both would advance the same state.
        try {
            ((Thread) get("gameThread")).join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone starts the MIDlet; where it runs already, the MIDlet's next start: a new canvas on the same record stores. */
    static Game start() {
        // With no MagicCrystals running, the emulator boots it. Otherwise the running MIDlet is
        // kept and only the canvas is new, so the record stores written so far carry over as on a
        // restart.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof MagicCrystals)) {
            Headless.main(new String[] {"--usesystemclassloader", "MagicCrystals"});
            return new Game(current());
        }
        MagicCrystalsCanvas canvas = new MagicCrystalsCanvas((MagicCrystals) MIDletBridge.getCurrentMIDlet());
        MagicCrystals.display.setCurrent(canvas);
        return new Game(canvas);
    }

    /** The screen the phone shows; Display.setCurrent takes effect a moment later. */
    static MagicCrystalsCanvas current() {
        // 200 tries of 20 ms give the display about four seconds to switch before this fails.
        for (int i = 0; i < 200; i++) {
            Object shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (shown instanceof MagicCrystalsCanvas) {
                return (MagicCrystalsCanvas) shown;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the game's canvas is not shown");
    }

    /** A new phone: no record stores yet. */
    static Game fresh() {
        Game game = start(); // the stores are read at the splash's end
        for (String name : new String[] {"rec_state", "rec_score"}) {
            try {
                // Opening with create set to true makes the store exist, so the delete that
                // follows never fails on a store that is missing.
                RecordStore.openRecordStore(name, true).closeRecordStore();
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return game;
    }

    /** Through the splash to the "enable sound" prompt, answered yes: the main menu. */
    static Game inMenu() {
        Game game = fresh();
        // The key is pressed only once the transition is over, so that it reaches the prompt.
        game.until("the sound prompt", () -> game.i("screen") == 0 && game.settled());
        game.press(SOFT_LEFT);
        game.until("the menu", () -> game.b("menuReady"));
        return game;
    }

    /** A new game from the main menu. */
    static Game playing() {
        return inMenu().newGame();
    }

    /** "new game" from the menu, up to the first crystal under the player's control. */
    Game newGame() {
        select(0);
        until("a crystal to move", () -> controlled() >= 0);
        return this;
    }

    /** The crystal that slid onto the board and waits to be moved and dropped, or -1. */
    int controlled() {
        int[] state = ints("crystalState");
        boolean[] active = (boolean[]) get("crystalActive");
        // Slots 0 to 59 are searched. The first crystal found in state 2 wins.
        for (int i = 0; i < 60; i++) {
            if (active[i] && state[i] == 2) {
                return i;
            }
        }
        return -1;
    }

    /** Lays a resting crystal on the board, as startLevel lays those of a level file. */
    void place(int type, int row, int col) {
        boolean[] active = (boolean[]) get("crystalActive");
        int i = 0;
        // This takes the first free slot and throws ArrayIndexOutOfBoundsException when every slot
        // is active.
        while (active[i]) {
            i++;
        }
        ints("crystalType")[i] = type;
        ints("rows")[i] = row;
        ints("columns")[i] = col;
        // Cells are 12 pixels wide, offset by 17; column 4 lands at x = 65.
        ints("crystalScreenX")[i] = col * 12 + 17;
        ints("crystalScreenY")[i] = row * 12 + 17;
        ints("crystalState")[i] = 5;
        active[i] = true;
        // The board array must also hold the type, since matches are found there rather than in
        // the slot arrays.
        board()[row][col] = type;
    }

    int[][] board() {
        return (int[][]) get("board");
    }

    int[] ints(String name) {
        return (int[]) get(name);
    }

    /** Reads record 1..3 of a record store: an int, as saveState and saveHighScores write them first. */
    static int storedInt(String store, int record) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // Only the first four bytes are read, as a big-endian int; the rest of the record is
            // ignored.
            int value = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(record))).readInt();
            rs.closeRecordStore();
            return value;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    boolean settled() {
        return !b("transitionActive") && !b("transitioning");
    }

    void frame() {
        canvas.paint(screen.getGraphics());
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    void until(String what, BooleanSupplier condition) {
        // After 20000 frames without the condition, the wait gives up.
        for (int i = 0; i < 20000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frame();
        }
        throw new AssertionError("never reached: " + what);
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // One frame follows each key, so the canvas has acted on it before the caller looks.
        frame();
    }

    /** Moves the main menu's cursor to an entry and selects it. */
    void select(int entry) {
        while (i("menuIndex") < entry) {
            press(DOWN);
        }
        while (i("menuIndex") > entry) {
            press(UP);
        }
        press(FIRE);
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        // Unboxing throws ClassCastException when the field is not an int.
        return (Integer) get(name);
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // Only fields declared by MagicCrystalsCanvas itself are found, not inherited ones.
            Field f = MagicCrystalsCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The pound and star keys, as Canvas numbers them.
     */
    static final int KEY_POUND = Canvas.KEY_POUND, KEY_STAR = Canvas.KEY_STAR;
}
