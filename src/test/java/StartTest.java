/*
 * Starts the game in a headless emulator and waits up to five seconds for a Displayable to appear.
 * It checks that the Displayable is SoccerCanvas, paints it into an offscreen image and counts the
 * player's red pixels. Finally it polls until the first SoundManager slot is STARTED. The game's
 * classes are reached through the MIDlet's class loader and reflection, because classes from
 * another loader have their own separate statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {

    @Test
    public void startShowsTheCanvasThatPaintsThePlayerAndPlaysTheTune() throws Exception {
        // as MicroEmulator starts the game: the MIDlet and its classes come from its own class loader
        Headless.main(new String[] {"mainMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Displayable screen = null;
        // Fifty tries of 100 ms give startApp up to five seconds.
        for (int wait = 0; wait < 50 && screen == null; wait++) {
            Thread.sleep(100); // startApp runs on the emulator's own thread
            screen = Display.getDisplay(midlet).getCurrent();
        }
        // Compared by name, because the class came from another loader and a class literal here
        // would not match it.
        assertEquals("SoccerCanvas", screen.getClass().getName());

        // the actor steps on its own thread: start its sequence again, so its first step (frame 0) shows for 500 ms
        Class cache = midlet.getClass().getClassLoader().loadClass("SpriteSheetCache");
        Field actor = screen.getClass().getDeclaredField("actor");
        actor.setAccessible(true);
        cache.getMethod("sequence_play", int.class, int.class).invoke(null, actor.getInt(screen), 0);
        // An offscreen image the size of the canvas, so paint's getWidth and getHeight match the
        // image.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Method paint = screen.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(screen, image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xdc0000) {
                red++;
            }
        }
        // rgb[0] is the top-left corner, away from the actor drawn near the middle.
        assertEquals("the screen is cleared", 0x008000, rgb[0] & 0xffffff);
        // A 16-tall frame with an 8-wide red half gives 8 * 16 = 128 red pixels at least.
        assertTrue("the player's red half is drawn", red >= 8 * 16);

        Field players = midlet.getClass().getClassLoader().loadClass("SoundManager").getDeclaredField("players");
        players.setAccessible(true);
        // The theme was the first sound loaded after allocate, so it sits in slot 0.
        Player tune = (Player) ((Object[]) players.get(null))[0];
        // Twenty tries of 100 ms allow up to two seconds for playback to start.
        for (int wait = 0; wait < 20 && tune.getState() != Player.STARTED; wait++) {
            Thread.sleep(100); // showNotify comes through the emulator's event queue
        }
        assertEquals(Player.STARTED, tune.getState());
    }
}
