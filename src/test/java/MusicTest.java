/*
 * Tests that the menu music follows the music option, stops during a game and plays again
 * afterwards, all read through the canvas's "music" field. asOnAPhone swaps that field for a proxy
 * over the current player. It can only run once a menu frame has created the player, which is why
 * each test draws one frame first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 11 and 15: the menu music follows the music option and comes back after a game (stubs/asound.conf in force). */
public class MusicTest {

    private static Player music(Game game) {
        return (Player) game.get("music");
    }

    /** Hands the game its music player as a phone's MMAPI has it: a closed player refuses deallocate, which MicroEmulator lets pass. */
    private static void asOnAPhone(Game game) {
        // The real player is captured before the field is replaced; every call on the proxy is
        // forwarded to it.
        Player player = music(game);
        game.set("music", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
            // Only deallocate on a closed player fails; every other call passes straight through.
            if (method.getName().equals("deallocate") && player.getState() == Player.CLOSED) {
                throw new IllegalStateException("closed");
            }
            try {
                return method.invoke(player, args);
            } catch (InvocationTargetException e) {
                // The cause is rethrown so that the canvas sees the player's own exception, such
                // as IllegalStateException, rather than the reflection wrapper.
                throw e.getCause();
            }
        }));
    }

    @Test
    public void musicOffClosesThePlayerAndMusicOnPlaysItAgainInTheMenu() {
        Game game = Game.inMenu();
        // One menu frame creates and starts the menu player that the asserts below read.
        game.frame();
        Player first = music(game);
        assertEquals("the menu music plays", Player.STARTED, first.getState());
        asOnAPhone(game);
        game.select(2);
        game.press(Game.FIRE); // music off
        assertNull(music(game));
        // The first player is checked directly, because the field is already null.
        assertNotEquals("and stops it", Player.STARTED, first.getState());
        game.press(Game.FIRE); // music on
        game.press(Game.KEY_POUND);
        // Two frames back in the menu let the canvas build and start a fresh player.
        game.frames(2);
        assertNotNull("a new player", music(game));
        assertEquals(Player.STARTED, music(game).getState());
        game.canvas.hideNotify();
        assertEquals("hidden in the menu, the music stops", Player.PREFETCHED, music(game).getState());
    }

    @Test
    public void theMenuMusicStartsAgainAfterAGameOver() {
        Game game = Game.inMenu();
        game.frame();
        asOnAPhone(game);
        game.newGame();
        assertNull("a game stops the menu music", music(game));
        assertEquals("and readies the effects", Player.PREFETCHED, ((Player) game.get("sfxPlayer")).getState());
        // Setting gameOver skips playing the board to an end; the loop then waits for the
        // game-over screen to finish its transition.
        game.set("gameOver", true);
        game.until("game over", () -> game.i("mode") == 1 && game.settled());
        game.press(Game.KEY_POUND);
        // As above, the menu needs frames before its music is playing again.
        game.frames(2);
        assertEquals(0, game.i("screen"));
        assertEquals(Player.STARTED, music(game).getState());
    }
}
