/*
 * Checks SoundManager's slot rules by reading its private players array. Two loads take slots 0
 * and 1, while a load with type byte 0 and a load of a missing file each give -1. Play does
 * nothing while enabled is false, and starting a second sound returns the first to PREFETCHED.
 * Stop returns a player to PREFETCHED, and releaseAll closes both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

// Runs on MicroEmulator's MMAPI and the game's placeholder tune (src/main/resources/theme.mid).
public class SoundManagerTest {

    /**
     * Reads the Player in a slot straight from SoundManager's static players field through
     * reflection, so each player's state can be checked directly.
     */
    static Player player(int slot) throws Exception {
        Field players = SoundManager.class.getDeclaredField("players");
        players.setAccessible(true);
        return (Player) ((Object[]) players.get(null))[slot];
    }

    @Test
    public void soundsPlayOnlyWhenEnabledTakeOverAndStop() throws Exception {
        SoundManager.allocate(4);
        int first = SoundManager.loadSound("theme", (byte) 1, 1, 0, false);
        int second = SoundManager.loadSound("theme", (byte) 2, 1, 0, false);
        assertEquals(0, first);
        assertEquals(1, second);
        assertEquals("no AMR player in the emulator", -1, SoundManager.loadSound("theme", (byte) 0, 1, 0, false));
        assertEquals("missing file", -1, SoundManager.loadSound("missing", (byte) 1, 1, 0, false));
        Player one = player(first);
        Player two = player(second);

        SoundManager.enabled = false;
        assertFalse(SoundManager.play(first));
        // Still PREFETCHED after a refused play, which also shows that loadSound leaves each
        // player prefetched and ready to start.
        assertEquals(Player.PREFETCHED, one.getState());
        SoundManager.enabled = true;
        assertTrue(SoundManager.play(first));
        assertEquals(Player.STARTED, one.getState());
        assertTrue(SoundManager.play(second));
        assertEquals(Player.STARTED, two.getState());
        // Only one sound runs at a time: starting slot 1 sent slot 0 back to PREFETCHED.
        assertEquals("the second took over", Player.PREFETCHED, one.getState());
        assertTrue(SoundManager.stop(second));
        assertEquals(Player.PREFETCHED, two.getState());

        SoundManager.releaseAll();
        assertEquals(Player.CLOSED, one.getState());
        assertEquals(Player.CLOSED, two.getState());
        // enabled is static, so it is switched off again for any later code in the same JVM.
        SoundManager.enabled = false;
    }
}
