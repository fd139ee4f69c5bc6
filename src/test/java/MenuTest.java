/*
 * Tests for the start-up, the main menu, the scores table and the options, driven through the Game
 * harness. Each test gets its canvas from Game.fresh or Game.inMenu, so the record stores start
 * empty, and then it presses keys and reads the canvas's private fields by reflection. Game.start
 * on a MIDlet that is already running builds a new canvas on the same record stores. That is how
 * the options test checks what a restart loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 10, 11 and 12: the start, the main menu, the scores table, the options and the text screens. */
public class MenuTest {

    @Test
    public void startShowsTheSplashThenAsksForSoundAndBothAnswersSetMusicAndSound() {
        Game game = Game.fresh();
        // Right after the start, before any frame is drawn by the test, the canvas is on screen 7.
        assertEquals("the logo splash first", 7, game.i("screen"));
        game.until("the sound prompt", () -> game.i("screen") == 0 && game.settled());
        assertTrue(game.b("onSoundPrompt"));
        // Pound answers the prompt "no", so both music and effects end up off.
        game.press(Game.KEY_POUND);
        assertFalse(game.b("onSoundPrompt"));
        assertFalse(game.b("musicOn"));
        assertFalse(game.b("soundEffectsOn"));

        // A second fresh() deletes rec_state and rec_score again, so this prompt is not skipped by
        // a saved answer.
        Game other = Game.fresh();
        other.until("the sound prompt", () -> other.i("screen") == 0 && other.settled());
        // Both flags are cleared first, so the true values asserted below can only come from the
        // star press.
        other.set("musicOn", false);
        other.set("soundEffectsOn", false);
        other.press(Game.KEY_STAR);
        assertTrue(other.b("musicOn"));
        assertTrue(other.b("soundEffectsOn"));
    }

    @Test
    public void eachEntryOpensItsScreenAndPoundComesBack() {
        Game game = Game.inMenu();
        // Menu entry n opens screens[n - 2]. For example, entry 3 opens screen 11, the scores.
        int[] screens = {1, 11, 2, 3, 4}; // options, scores, controls, help, about
        for (int entry = 2; entry <= 6; entry++) {
            game.select(entry);
            assertEquals(screens[entry - 2], game.i("screen"));
            game.press(Game.SOFT_RIGHT);
            assertEquals("back in the menu", 0, game.i("screen"));
        }
        // On empty stores, selecting entry 1 leaves the screen at 0.
        game.select(1);
        assertEquals("continue is greyed without a saved game", 0, game.i("screen"));
        game.select(0);
        assertEquals("new game shows the level intro", 5, game.i("screen"));
    }

    @Test
    public void scoresShowTheEmptyTable() {
        Game game = Game.inMenu();
        game.select(3);
        assertEquals(11, game.i("screen"));
        // A table with no saved scores holds seven entries, each equal to 1.
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, game.ints("highScores"));
    }

    @Test
    public void optionsAreKeptInRecStateAcrossRestarts() {
        Game game = Game.inMenu();
        game.select(2);
        // The options cursor starts on music; two DOWN presses take it to the vibra entry.
        game.press(Game.FIRE); // music off
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE); // vibra off
        assertFalse(game.b("vibrateOn"));

        Game next = Game.start();
        // Screen 0 is reached only after the splash, which is where the stores are read.
        next.until("the saved settings are loaded", () -> next.i("screen") == 0);
        assertFalse(next.b("musicOn"));
        // Effects were switched on by inMenu's "yes" and are left untouched here, so they stay on
        // after the restart.
        assertTrue(next.b("soundEffectsOn"));
        assertFalse(next.b("vibrateOn"));
    }

    @Test
    public void poundInTheMenuQuits() {
        Game game = Game.inMenu();
        game.press(Game.KEY_POUND);
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof MagicCrystals);
    }
}
