import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on: matches, the score counter and the level table. */
public class RulesTest {

    /** A game in play whose crystal under control stays at the top, out of the way. */
    private static Game held() {
        Game game = Game.playing();
        // A huge drop delay and state timer keep the controlled crystal at the top through every
        // frame played here.
        game.set("dropDelay", 100000);
        game.ints("stateTimer")[game.controlled()] = 100000;
        return game;
    }

    /** Lays crystals of one type at {row, col} cells, plays frames, and tells how many of them are left. */
    private static int leftOf(Game game, int type, int[][] cells) {
        for (int[] cell : cells) {
            game.place(type, cell[0], cell[1]);
        }
        // 40 frames are given for a match to dissolve. Cells still held after them count as left.
        game.frames(40);
        int left = 0;
        for (int[] cell : cells) {
            if (game.board()[cell[0]][cell[1]] == type) {
                left++;
            }
        }
        return left;
    }

    @Test
    public void threeInALineOrTwoAlikeBesideDissolveAndNothingElse() {
        Game game = held();
        assertEquals("three in a column", 0, leftOf(game, 2, new int[][] {{8, 1}, {7, 1}, {6, 1}}));
        assertEquals("three in a row", 0, leftOf(game, 4, new int[][] {{8, 1}, {8, 2}, {8, 3}}));
        // Two side by side and one above the first.
        assertEquals("two alike beside", 0, leftOf(game, 6, new int[][] {{8, 2}, {8, 3}, {7, 2}}));
        // The earlier matches have emptied row 8, so these cells are free. A pair with no third
        // stays.
        assertEquals("a pair stays", 2, leftOf(game, 8, new int[][] {{8, 6}, {8, 7}}));
    }

    @Test
    public void eachDissolvedCrystalScoresLevelTimesTenPlusItsTypeAndTheBarCountsUp() {
        Game game = held();
        game.set("level", 3);
        leftOf(game, 12, new int[][] {{8, 1}, {8, 2}, {8, 3}});
        // At level 3, three crystals of type 12 score 3 × (30 + 12) = 126.
        assertEquals(3 * (3 * 10 + 12), game.i("score"));
        // The bar is reset to 0 so its counting up can be watched.
        game.set("shownScore", 0);
        game.frame();
        assertEquals("the bar counts up by two a frame", 2, game.i("shownScore"));
        game.until("the bar reaches the score", () -> game.i("shownScore") == 126);
        // The text is padded to five digits.
        assertEquals("00126", game.get("scoreText"));
    }

    @Test
    public void eachLevelLoadsItsFileAndIsFasterWithMoreCrystals() throws Exception {
        Game game = Game.inMenu();
        // startLevel is private, so it is called through reflection.
        Method startLevel = MagicCrystalsCanvas.class.getDeclaredMethod("startLevel");
        startLevel.setAccessible(true);
        // One row per level, from level 1 to level 5.
        int[][] table = { // drop delay, match delay, crystals, crystals on the board
            {35, 10, 50, 0}, {25, 10, 100, 3}, {20, 10, 200, 5}, {15, 5, 300, 9}, {10, 4, 500, 12}};
        for (int level = 1; level <= 5; level++) {
            game.set("level", level);
            startLevel.invoke(game.canvas);
            int[] row = table[level - 1];
            assertEquals("/l_" + level + ".aga", game.get("levelPath"));
            assertEquals(row[0], game.i("dropDelay"));
            assertEquals(row[1], game.i("matchDelay"));
            assertEquals(row[2], game.i("remainingCrystals"));
            // crystalCount is the number of crystals the level file lays on the board.
            assertEquals(row[3], game.i("crystalCount"));
            assertEquals(0, game.i("mode"));
        }
    }
}
