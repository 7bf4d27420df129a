/*
 * Keeps a fixed table of MMAPI players loaded from MIDI or AMR resources, with only one started at
 * a time. allocate sizes the parallel arrays once. loadSound fills the lowest empty slot and
 * returns its index, which play, stop and setVolume take as a handle. playingIndex records the
 * slot last started, so startPlayer can stop that player before starting another.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    public static boolean enabled = false;
    private static int playingIndex = -1;
    /**
     * -1 means unallocated; allocate acts only while it holds that value, and releaseAll puts it
     * back.
     */
    private static int capacity = -1;
    private static Object[] players = null;
    /**
     * Per-slot flags; startPlayer reads bit 64 as the slot's loop bit when deciding whether it may
     * replace the playing sound.
     */
    private static byte[] flags = null;
    private static byte[] loopCounts = null;
    private static byte[] types = null;

    public static void allocate(int count) {
        if (capacity == -1) {
            capacity = count;
            players = new Object[count];
            flags = new byte[count];
            loopCounts = new byte[count];
            types = new byte[count];
        }
    }

    /**
     * Returns the slot index, or -1. Flag 0 loads name.amr, flags 1 and 2 both load name.mid, and
     * any other flag loads nothing. loopCount is cut to a byte and later passed to setLoopCount.
     */
    public static int loadSound(String name, byte flag, int loopCount, int reservedValue, boolean reservedFlag) {
        int result = -1;
        switch (flag) {
            case 0:
                result = loadAmr(name);
                break;
            case 1:
                result = loadMidi(name);
                break;
            case 2:
                result = loadMidi(name);
                break;
        }
        if (result != -1) {
            loopCounts[result] = (byte)loopCount;
            flags[result] = 0;
            flags[result] |= 64;
        }
        return result;
    }

    private static int loadMidi(String name) {
        String resource = "/" + name + ".mid";
        int index = findFreeSlot();
        if (index != -1) {
            if (players[index] == null) {
                InputStream stream = null;
                try {
                    stream = resource.getClass().getResourceAsStream(resource);
                    Player player = Manager.createPlayer(stream, "audio/midi");
                    // Realize and prefetch run at load, so start has resources ready. Any failure,
                    // including a missing resource, leaves the slot empty and returns -1.
                    player.realize();
                    player.prefetch();
                    stream.close();
                    players[index] = player;
                    types[index] = 0;
                } catch (Exception ex) {
                    index = -1;
                }
            }
        }
        return index;
    }

    private static int loadAmr(String name) {
        String resource = "/" + name + ".amr";
        int index = findFreeSlot();
        if (index != -1) {
            if (players[index] == null) {
                InputStream stream = null;
                try {
                    stream = resource.getClass().getResourceAsStream(resource);
                    Player player = Manager.createPlayer(stream, "audio/amr");
                    player.realize();
                    player.prefetch();
                    stream.close();
                    players[index] = player;
                    types[index] = 3;
                } catch (Exception ex) {
                    index = -1;
                }
            }
        }
        return index;
    }

    /**
     * Closes every loaded player, drops the table and resets capacity to -1, so a later allocate
     * builds a new table.
     */
    public static void releaseAll() {
        int i = 0;
        while (i < capacity) {
            if (players[i] != null) {
                if (types[i] == 0) {
                    Player player = (Player)players[i];
                    player.close();
                }
                if (types[i] == 3) {
                    Player player = (Player)players[i];
                    player.close();
                }
                players[i] = null;
                playingIndex = -1;
                System.gc();
            }
            i++;
        }
        playingIndex = -1;
        capacity = -1;
        players = null;
        System.gc();
    }

    public static boolean play(int i) {
        if (!enabled) return false;
        if (i < 0) return false;
        if (players[i] == null) return false;
        if (types[i] == 0) {
            return startPlayer(i);
        }
        if (types[i] != 3) return false;
        return startPlayer(i);
    }

    private static boolean startPlayer(int i) {
        Player newPlayer = (Player)players[i];
        // With nothing recorded as playing, the new player stands in for the current one, so the
        // checks below compare it with itself.
        Player playingPlayer = playingIndex != -1 ? (Player)players[playingIndex] : newPlayer;
        byte playingFlags = flags[playingIndex == -1 ? i : playingIndex];
        boolean loop = (flags[i] & 64) != 0;
        byte loopFlag = (byte)(flags[i] & 64);
        byte playingLoopFlag = (byte)(playingFlags & 64);
        boolean playingState = playingPlayer.getState() == Player.STARTED;
        // While something is started, keep it unless the new sound may take over
        if (playingState) {
            // A different slot is refused when it lacks the playing slot's loop bit. A sound
            // without the loop bit is refused when it is the same slot or has the same bit.
            // Example: two sounds loaded through loadSound both carry 64, so 64<64 is false and
            // loop is true, and the new sound replaces the playing one.
            if (i != playingIndex && loopFlag < playingLoopFlag || !loop && (i == playingIndex || loopFlag == playingLoopFlag)) {
                return false;
            }
        }
        if (playingState) {
            try {
                playingPlayer.stop();
            } catch (Exception ex) {}
        }
        try {
            // Rewinds so a replay starts from the beginning. playingIndex changes only after start
            // succeeds.
            newPlayer.setMediaTime(0L);
            newPlayer.setLoopCount(loopCounts[i]);
            newPlayer.start();
            playingIndex = i;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stops the player only if it is started. Returns false for a negative handle, an empty slot,
     * an unknown type code or a MediaException. playingIndex is left as it is.
     */
    public static boolean stop(int i) {
        if (i < 0) return false;
        if (players[i] == null) return false;
        if (types[i] == 0) {
            Player player = (Player)players[i];
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                return true;
            } catch (MediaException ex) {}
        } else {
            if (types[i] == 3) {
                Player player = (Player)players[i];
                try {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                    return true;
                } catch (MediaException ex1) {
                    return false;
                }
            }
        }
        return false;
    }

    public static void setVolume(int i, int vol) {
        if (i < 0) return;
        if (players[i] == null) return;
        try {
            VolumeControl volume = (VolumeControl)((Player)players[i]).getControl("VolumeControl");
            if (volume == null) return;
            volume.setLevel(vol);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Lowest empty slot, or -1 when the table is full. With capacity at -1 the loop never runs.
     */
    private static int findFreeSlot() {
        int index = 0;
        while (index < capacity) {
            if (players[index] == null) return index;
            ++index;
        }
        return -1;
    }
}
