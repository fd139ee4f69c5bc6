/*
 * Plays whole games through key presses and frames, and sets canvas fields by reflection to reach
 * a case quickly. stackColumn builds a board that forces a game over, and scored plants a score.
 * Saves are read back either with Game.storedInt or through a second canvas from Game.start, which
 * loads the same record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 3 to 9, 13 and 14: a game played through keys and frames. */
public class PlayTest {

    /** Fills column 4 up to row 1 with crystals unlike the one in play, so that it stays in the top row. */
    private static void stackColumn(Game game) {
        // a is 2 or 4 and b is 6 or 8, so the two never match, and neither equals the type in
        // play. For example, type 2 gives a=4 and b=6. Rows 8 to 1 alternate a and b, so no three
        // alike ever line up and nothing in column 4 dissolves.
        int type = game.ints("crystalType")[game.controlled()];
        int a = type == 2 ? 4 : 2;
        int b = type == 6 ? 8 : 6;
        for (int row = 8; row >= 1; row--) {
            game.place(row % 2 == 0 ? a : b, row, 4);
        }
    }

    /** A score already made in this game: the counter and the bar at the same value. */
    private static void scored(Game game, int score) {
        // Both are set, so the bar has nothing left to count and shownScore already equals the
        // score.
        game.set("score", score);
        game.set("shownScore", score);
    }

    @Test
    public void newGameLoadsLevelOneAndThreeAlikeDissolveAndScore() {
        Game game = Game.inMenu();
        game.select(0);
        assertEquals("the level 1 intro", 5, game.i("screen"));
        game.until("the board", () -> game.i("mode") == 0);
        assertEquals(1, game.i("level"));
        assertEquals(9, game.board().length);
        assertEquals("the spawn marker of /l_1.aga", 1, game.board()[5][0]);
        game.until("a crystal to move", () -> game.controlled() >= 0);
        int i = game.controlled();
        int type = game.ints("crystalType")[i];
        // Two of the falling type at row 8, columns 5 and 6, make three in a row once the crystal
        // lands in column 7.
        game.place(type, 8, 5);
        game.place(type, 8, 6);
        // Four presses of 6 are more than it takes to reach the edge; the extra ones leave it at
        // column 7.
        for (int k = 0; k < 4; k++) {
            game.press(Canvas.KEY_NUM6);
        }
        assertEquals("stopped at the right edge", 7, game.ints("columns")[i]);
        // Pressing 4 and then 6 brings it back to column 7, which shows that 4 moves left and 6
        // moves right.
        game.press(Canvas.KEY_NUM4);
        game.press(Canvas.KEY_NUM6);
        assertEquals(7, game.ints("columns")[i]);
        game.press(Canvas.KEY_NUM8);
        // At level 1 each crystal scores 10 plus its type. With type 4, for example, three
        // crystals give 3*14=42.
        game.until("the three dissolve", () -> game.i("score") == 3 * (10 + type));
        game.until("the bar counts up", () -> game.i("shownScore") == 3 * (10 + type));
        // The cells sum to 0 only once all three are cleared, since crystal types are positive.
        game.until("the board is clear", () -> game.board()[8][5] + game.board()[8][6] + game.board()[8][7] == 0);
    }

    @Test
    public void aCrystalLeftInTheTopRowEndsTheGame() {
        Game game = Game.playing();
        stackColumn(game);
        // With column 4 stacked up to row 1, the crystal in play cannot leave the top row.
        game.press(Game.DOWN);
        game.until("game over", () -> game.i("mode") == 1);
        assertEquals(8, game.i("screen"));
        game.until("the screen", game::settled);
        game.press(Game.KEY_POUND);
        assertEquals("no new best: the menu", 0, game.i("screen"));
    }

    /**
     * With only one crystal left, dropping the one in play finishes level 1.
     */
    @Test
    public void theLastCrystalCompletesTheLevelAndTheNextOneIsSaved() {
        Game game = Game.playing();
        game.set("remainingCrystals", 1);
        game.press(Game.DOWN);
        game.until("completed", () -> game.i("mode") == 1);
        assertEquals(9, game.i("screen"));
        // The level counter is already 2 on the completion screen, and rec_state record 1 holds
        // it.
        assertEquals(2, game.i("level"));
        assertEquals("the new level is saved", 2, Game.storedInt("rec_state", 1));
        // sfxStarted is awaited as well, because the completion sound starts separately from the
        // transition.
        game.until("the screen", () -> game.settled() && game.b("sfxStarted"));
        assertEquals("/com.mid plays", javax.microedition.media.Player.STARTED,
                ((javax.microedition.media.Player) game.get("sfxPlayer")).getState());
        game.press(Game.KEY_POUND);
        assertEquals("the level 2 intro", 5, game.i("screen"));
        game.until("the board", () -> game.i("mode") == 0);
        assertEquals(100, game.i("remainingCrystals"));
        assertEquals("the crystals of /l_2.aga", 2, game.board()[8][1]);
    }

    @Test
    public void completingLevelFiveWins() {
        Game game = Game.playing();
        // At level 5, completion shows screen 10 instead of the level-complete screen 9.
        game.set("level", 5);
        game.set("remainingCrystals", 1);
        game.press(Game.DOWN);
        game.until("the end", () -> game.i("mode") == 1);
        assertEquals("congratulation, you win", 10, game.i("screen"));
    }

    @Test
    public void zeroPausesAndContinueResumesTheSameBoard() {
        Game game = Game.playing();
        scored(game, 40);
        game.press(Canvas.KEY_NUM0);
        assertEquals("the menu", 1, game.i("mode"));
        // Each row is cloned; cloning only the outer array would share rows with the live board.
        int[][] board = java.util.Arrays.stream(game.board()).map(int[]::clone).toArray(int[][]::new);
        int[] rows = game.ints("rows").clone();
        game.until("the menu", game::settled);
        // Pausing a game enables entry 1, continue.
        game.select(1);
        assertEquals(5, game.i("screen"));
        game.until("play again", () -> game.i("mode") == 0);
        assertArrayEquals(board, game.board());
        assertArrayEquals(rows, game.ints("rows"));
        assertEquals(1, game.i("level"));
        // The paused score returns with the bar at the same value.
        assertEquals(40, game.i("shownScore"));
    }

    @Test
    public void hiddenInPlayTheGameSavesAndReturnsToTheMenu() {
        Game game = Game.playing();
        game.set("level", 2);
        scored(game, 40);
        // Hiding the canvas mid-game saves the level and the score, then shows the menu.
        game.canvas.hideNotify();
        assertEquals("the menu", 1, game.i("mode"));
        assertEquals(0, game.i("screen"));
        assertTrue(game.b("hasSavedGame"));
        assertEquals(2, Game.storedInt("rec_state", 1));
        assertEquals(40, Game.storedInt("rec_state", 2));
    }

    @Test
    public void aNewBestScoreIsEnteredAndKeptInRecScore() {
        Game game = Game.playing();
        // Any score above 1 beats the empty table of 1s.
        scored(game, 120);
        stackColumn(game);
        game.press(Canvas.KEY_NUM8);
        game.until("game over", () -> game.i("mode") == 1 && game.settled());
        game.press(Game.KEY_POUND);
        assertEquals("enter name", 12, game.i("screen"));
        // 8 steps the current letter forward, 6 moves to the next letter, and 2 steps backward
        // from "a" to ".".
        game.press(Canvas.KEY_NUM8); // a -> b
        game.press(Canvas.KEY_NUM6);
        game.press(Canvas.KEY_NUM2); // a -> .
        game.press(Game.KEY_POUND);
        assertEquals("the scores", 11, game.i("screen"));
        assertEquals(120, Game.storedInt("rec_score", 1));

        Game next = Game.start();
        next.until("the scores are loaded", () -> next.i("screen") == 0);
        // The name keeps its full length of ten characters, and only the first table entry
        // changes.
        assertEquals("b.aaa.....", ((String[]) next.get("highNames"))[0]);
        assertEquals(120, next.ints("highScores")[0]);
        assertEquals(1, next.ints("highScores")[1]);
    }

    @Test
    public void aGameSavedAtLevelTwoContinuesAfterARestart() {
        Game game = Game.playing();
        game.set("level", 2);
        scored(game, 40);
        // Pausing with 0 saves the game that the restart below continues.
        game.press(Canvas.KEY_NUM0);

        Game next = Game.start();
        next.until("the sound prompt", () -> next.i("screen") == 0 && next.settled());
        next.press(Game.KEY_STAR);
        assertTrue("continue is offered", next.b("hasSavedGame"));
        // With a saved game, the menu cursor starts on continue.
        assertEquals(1, next.i("menuIndex"));
        next.press(Game.FIRE);
        next.until("play", () -> next.i("mode") == 0);
        assertEquals(2, next.i("level"));
        // Level 2's drop delay is 25, so continuing reloads the level's settings along with the
        // saved level.
        assertEquals(25, next.i("dropDelay"));
        assertEquals(40, next.i("score"));
    }
}
