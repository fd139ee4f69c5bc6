import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 11 and 15: the menu music follows the music option and comes back after a game (stubs/asound.conf in force). */
public class MusicTest {

    private static Player music(Game game) {
        return (Player) game.get("music");
    }

    @Test
    public void musicOffClosesThePlayerAndMusicOnPlaysItAgainInTheMenu() {
        Game game = Game.inMenu();
        game.frame();
        Player first = music(game);
        assertEquals("the menu music plays", Player.STARTED, first.getState());
        game.select(2);
        game.press(Game.FIRE); // music off
        assertNull(music(game));
        assertNotEquals("and stops it", Player.STARTED, first.getState());
        game.press(Game.FIRE); // music on
        game.press(Game.KEY_POUND);
        game.frames(2);
        assertNotNull("a new player", music(game));
        assertEquals(Player.STARTED, music(game).getState());
        game.canvas.hideNotify();
        assertEquals("hidden in the menu, the music stops", Player.PREFETCHED, music(game).getState());
    }

    @Test
    public void theMenuMusicStartsAgainAfterAGameOver() {
        Game game = Game.playing();
        assertNull("a game stops the menu music", music(game));
        game.set("gameOver", true);
        game.until("game over", () -> game.i("mode") == 1 && game.settled());
        game.press(Game.KEY_POUND);
        game.frames(2);
        assertEquals(0, game.i("screen"));
        assertEquals(Player.STARTED, music(game).getState());
    }
}
