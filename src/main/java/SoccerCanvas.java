/*
 * Sets up a MIDP canvas that clears the sprite cache's split, sprite, layer and actor tables and
 * the sound slots. It then loads the player decal as one actor and a theme sound, and starts a
 * thread that advances the actor's animation and asks for a repaint every 50 ms. Painting fills
 * the canvas green and draws the actor near the centre, and the theme plays whenever the canvas is
 * shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SoccerCanvas extends Canvas implements Runnable {

    int player;
    int actor;
    int theme;

    public SoccerCanvas() {
        SpriteSheetCache.clear_splits(0);
        SpriteSheetCache.clear_sprites(0);
        SpriteSheetCache.clear_layers(0);
        SpriteSheetCache.clear_actors(0);
        SoundManager.allocate(4);

        player = SpriteSheetCache.get_decal("player", -1, true, false);
        actor = SpriteSheetCache.add_actor(player, 0, 0, 0);
        theme = SoundManager.loadSound("theme", (byte)1, -1, 0, false);
        SoundManager.enabled = true;
        // The thread starts only after actor is assigned, so run always steps the loaded actor and
        // never a stale slot.
        new Thread(this).start();
    }

    protected void showNotify() {
        SoundManager.play(theme);
    }

    public void run() {
        while (true) {
            SpriteSheetCache.update_actor_loops(actor);
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {}
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0x008000);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The offsets 16 and 8 shift the actor's top-left corner back from the middle of the
        // canvas.
        SpriteSheetCache.draw_actor(actor, getWidth() / 2 - 16, getHeight() / 2 - 8, g);
    }
}
