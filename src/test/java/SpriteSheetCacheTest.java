/*
 * Tests SpriteSheetCache's static tables on a headless emulator device. It covers decoding sheet
 * frames of each packed depth, palette swaps, the slot limits for sheets and decals, and drawing
 * layers with and without a clip. It also covers timed actor sequences with their colliders,
 * reading resources, and freeing decals and sheets. Every test starts from cleared tables and ends
 * with clipping off, because the cache is static and shared by every test in the JVM. Pixel checks
 * draw onto a grass-filled 64x32 image and compare RGB with alpha masked off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// Runs on the placeholder player the game ships (src/main/resources, made by ../shared/tools/gen_assets.py) and on
// src/test/resources: packed.dat (an 8x2 sheet, one packed frame of each depth, then one sharing the last one's image),
// moves.frm, reuse.frm, bad.dat.
public class SpriteSheetCacheTest {

    /**
     * Background colour of screen(), so any pixel still GRASS after a draw shows nothing was drawn
     * there.
     */
    static final int GRASS = 0x00ff00;
    /**
     * Colours of the player's frames as decoded; StartTest counts this same red on the real
     * canvas.
     */
    static final int RED = 0xdc0000;
    static final int WHITE = 0xffffff;
    static final int BLUE = 0x0000c8;

    @BeforeClass
    public static void device() {
        Headless.main(new String[0]); // sets MicroEmulator's device, which lcdui images need
    }

    @Before
    public void clearCaches() {
        // as SoccerCanvas sets them up
        SpriteSheetCache.clear_splits(0);
        SpriteSheetCache.clear_sprites(0);
        SpriteSheetCache.clear_layers(0);
        SpriteSheetCache.clear_actors(0);
    }

    @After
    public void noClip() {
        // Clip sizes are static and 0 leaves drawing unclipped, so a clip set in one test must not
        // leak into the next.
        SpriteSheetCache.clip_w = 0;
        SpriteSheetCache.clip_h = 0;
    }

    /**
     * Reads one pixel as ARGB through a 1x1 getRGB, keeping the alpha byte for transparency
     * checks.
     */
    static int argb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /**
     * Masks off alpha so opaque pixels compare against plain 0xRRGGBB constants.
     */
    static int rgb(Image image, int x, int y) {
        return argb(image, x, y) & 0xffffff;
    }

    /**
     * A fresh 64x32 image painted GRASS, wide enough for a 16-wide frame placed at x 20.
     */
    static Image screen() {
        Image screen = Image.createImage(64, 32);
        Graphics graphics = screen.getGraphics();
        graphics.setColor(GRASS);
        graphics.fillRect(0, 0, 64, 32);
        return screen;
    }

    @Test
    public void decodesDeflatedPackedAndFlippedFrames() {
        int split = SpriteSheetCache.load_split("player");
        assertTrue(SpriteSheetCache.add_rawframes(split, 0, true, null, -1, false));
        // raw holds one row of decoded Images per sprite slot; with the tables cleared, these
        // frames are in row 0.
        Image[] frames = SpriteSheetCache.raw[0];
        // frame 0, deflated: left half red, right half white
        assertEquals(16, frames[0].getWidth());
        // (7,15) is the bottom-right pixel of the left half and (8,0) the top-left of the right
        // half, so both sides of the split are checked.
        assertEquals(RED, rgb(frames[0], 7, 15));
        assertEquals(WHITE, rgb(frames[0], 8, 0));
        // frame 1, packed 2 bits, its own size 8x8 at (4,4): a checker of 2x2 squares, blue at the top left
        assertEquals(8, frames[1].getWidth());
        assertEquals(8, frames[1].getHeight());
        // sprite_childoffsets keeps the (4,4) placement that a frame stored at its own 8x8 size
        // would otherwise lose.
        assertArrayEquals(new short[] {4, 4}, SpriteSheetCache.sprite_childoffsets[0][1]);
        // With 2x2 squares, (1,1) lies in the top-left square and (2,1) in the next square to its
        // right.
        assertEquals(BLUE, rgb(frames[1], 1, 1));
        assertEquals(WHITE, rgb(frames[1], 2, 1));
        // frame 2, packed 1 bit with a lookup, flipped left-right: a red triangle, the rest transparent colour 0
        assertEquals(RED, rgb(frames[2], 15, 0));
        // Alpha is the top byte, so a value of 0 after >>> 24 means a fully transparent pixel.
        assertEquals(0, argb(frames[2], 0, 0) >>> 24);
    }

    @Test
    public void decodesEachPackedDepthOfANonSquareFrame() {
        int split = SpriteSheetCache.load_split("packed");
        SpriteSheetCache.add_rawframes(split, 0, true, null, -1, false);
        int[] palette = {0x102030, 0x405060, 0x708090, 0xa0b0c0};
        // Sixteen palette indices for the 8x2 frame, row 0 then row 1.
        int[] pattern = {0, 1, 2, 3, 3, 2, 1, 0, 1, 3, 0, 2, 2, 0, 3, 1};
        // Bit depths of frames 0 to 5, in the order packed.dat stores them.
        int[] depths = {1, 2, 4, 5, 6, 8};
        for (int frame = 0; frame < depths.length; frame++) {
            int[] pixels = new int[16];
            // A scan stride of 8 puts row 1 at pixels[8] to pixels[15].
            SpriteSheetCache.raw[0][frame].getRGB(pixels, 0, 8, 0, 0, 8, 2);
            for (int i = 0; i < 16; i++) {
                // One bit can only address indices 0 and 1, so the pattern is read through its low
                // bit: index 2 gives 0 and index 3 gives 1.
                int index = depths[frame] == 1 ? pattern[i] & 1 : pattern[i];
                assertEquals(depths[frame] + " bits, pixel " + i, palette[index], pixels[i] & 0xffffff);
            }
        }
    }

    @Test
    public void aBadHeaderGivesNoSheet() {
        // -1 is the failure value here, as it is from get_decal when slots run out.
        assertEquals(-1, SpriteSheetCache.load_split("bad"));
    }

    @Test
    public void paletteSwapRecoloursAnActorsFramesAndPaletteZeroRestoresThem() {
        int decal = SpriteSheetCache.get_decal("player", -1, true, false);
        int actor = SpriteSheetCache.add_actor(decal, 0, 0, 0);
        SpriteSheetCache.swap_actor_decal(actor, 1);
        // Under palette 1, red becomes 0xffff00 and blue becomes 0x00a000 while white is
        // unchanged; the frames in raw are rewritten in place.
        assertEquals(0xffff00, rgb(SpriteSheetCache.raw[0][0], 0, 0));
        assertEquals(WHITE, rgb(SpriteSheetCache.raw[0][0], 8, 0));
        assertEquals(0x00a000, rgb(SpriteSheetCache.raw[0][1], 0, 0));
        // Palette 0 brings the frames back to the colours they were decoded with.
        SpriteSheetCache.swap_actor_decal(actor, 0);
        assertEquals(RED, rgb(SpriteSheetCache.raw[0][0], 0, 0));
        assertEquals(BLUE, rgb(SpriteSheetCache.raw[0][1], 0, 0));
        // loaded with its sheet released, a decal has no palettes left to swap: its frames stay as they are
        int released = SpriteSheetCache.get_decal("player", -1, true, true);
        SpriteSheetCache.swap_actor_decal(SpriteSheetCache.add_actor(released, 0, 0, 0), 1);
        // The second decal took sprite slot 1, so its frames are in raw[1].
        assertEquals(RED, rgb(SpriteSheetCache.raw[1][0], 0, 0));
    }

    @Test
    public void aWantedFrameThatSharesTheImageOfAFrameNotWantedIsDrawn() {
        // reuse.frm shows only frame 6 of packed.dat, which shares the image of frame 5
        int split = SpriteSheetCache.load_split("packed");
        int decal = SpriteSheetCache.get_decal("reuse", split, false, false);
        Image screen = screen();
        SpriteSheetCache.draw_actor(SpriteSheetCache.add_actor(decal, 0, 0, 0), 0, 0, screen.getGraphics());
        // Frame 6 drawn at (0,0) shows the first two pattern colours of packed.dat; x 8 is past
        // the 8-wide frame and stays grass.
        assertEquals(0x102030, rgb(screen, 0, 0));
        assertEquals(0x405060, rgb(screen, 1, 0));
        assertEquals(GRASS, rgb(screen, 8, 0));
    }

    @Test
    public void getDecalGivesMinusOneWhenNoSpriteOrSheetSlotIsLeft() {
        int split = SpriteSheetCache.load_split("player");
        for (int i = 0; i < 12; i++) { // twelve sprite slots, sixteen layer slots
            assertEquals(i, SpriteSheetCache.get_decal("player", split, true, false));
        }
        // The thirteenth decal finds every sprite slot taken.
        assertEquals(-1, SpriteSheetCache.get_decal("player", split, true, false));
        // Freeing decal 0 frees a sprite slot, so the next -1 can only come from the sheets.
        SpriteSheetCache.remove_decal(0, false);
        for (int i = 1; i < 10; i++) { // ten sheet slots
            // Together with the sheet loaded at the start, these nine loads fill all ten sheet
            // slots.
            SpriteSheetCache.load_split("player");
        }
        // With -1 as the split, get_decal needs a new sheet slot, and none is left.
        assertEquals(-1, SpriteSheetCache.get_decal("player", -1, false, false));
    }

    @Test
    public void drawLayerPlacesFramesSubLayersAndShapesAndLeavesOutWhatIsClipped() {
        int decal = SpriteSheetCache.get_decal("player", -1, true, false);
        Image screen = screen();
        Graphics graphics = screen.getGraphics();
        // Layer 2 at (0,0) holds a sub-layer, a shape and a flipped frame; layer 1 is drawn 16
        // rows lower.
        SpriteSheetCache.draw_layer(2, decal, 0, 0, graphics);
        SpriteSheetCache.draw_layer(1, decal, 0, 16, graphics);
        assertEquals("sub-layer 0", RED, rgb(screen, 0, 0));
        assertEquals("shape at (20,0)", 0x000000, rgb(screen, 25, 2));
        assertEquals("flipped frame at (20,0)", RED, rgb(screen, 35, 0));
        assertEquals("its transparent pixels", GRASS, rgb(screen, 20, 5));
        // Layer 1's frame keeps its (4,4) offset: drawn at y 16, its blue corner lands at (4,20),
        // while (3,19) just outside it stays grass.
        assertEquals("frame at its own offset", BLUE, rgb(screen, 4, 20));
        assertEquals(GRASS, rgb(screen, 3, 19));

        // A 10x10 clip keeps the sub-layer at x 0 but leaves out the frame placed at x 20, which
        // is beyond clip_w.
        SpriteSheetCache.clip_w = 10;
        SpriteSheetCache.clip_h = 10;
        // A fresh screen, since the earlier draws are still on the old one.
        screen = screen();
        SpriteSheetCache.draw_layer(2, decal, 0, 0, screen.getGraphics());
        assertEquals(RED, rgb(screen, 0, 0));
        assertEquals("frame past clip_w", GRASS, rgb(screen, 35, 0));
    }

    @Test
    public void actorStepsThroughALoopedSequenceInTimeAndDrawsItsStep() throws Exception {
        int decal = SpriteSheetCache.get_decal("player", -1, true, false);
        int actor = SpriteSheetCache.add_actor(decal, 0, 0, 0);
        // An update right after add_actor leaves the actor on step 0, because that step has not
        // yet run its time.
        SpriteSheetCache.update_actor_loops(actor);
        assertEquals("step 0 lasts 500 ms", 0, SpriteSheetCache.act_pos[actor][0]);
        int[] x = {10, 20, 0}; // steps 1 and 2 move +10, then the loop starts over
        for (int step = 0; step < x.length; step++) {
            // 520 ms covers one 500 ms step with 20 ms to spare, so each update moves exactly one
            // step on.
            Thread.sleep(520);
            SpriteSheetCache.update_actor_loops(actor);
            // act_pos[actor][0] is the x the sequence has moved the actor to: 10, then 20, then 0
            // when the loop wraps.
            assertEquals(x[step], SpriteSheetCache.act_pos[actor][0]);
            if (step == 0) {
                Image screen = screen();
                SpriteSheetCache.draw_actor(actor, 0, 0, screen.getGraphics());
                assertEquals("step 1: frame 1 at (10,0) + (4,4)", BLUE, rgb(screen, 14, 4));
                assertEquals(GRASS, rgb(screen, 0, 0));
            }
        }
    }

    @Test
    public void collidersFollowTheCurrentAndNextSteps() throws Exception {
        int decal = SpriteSheetCache.get_decal("player", -1, true, false);
        int actor = SpriteSheetCache.add_actor(decal, 0, 0, 0);
        // Colliders read as x, y, width, height; before any update, step 0 gives a full 16x16 box
        // at the origin.
        assertArrayEquals(new short[] {0, 0, 16, 16}, SpriteSheetCache.getactivecollider(actor));
        // get_next_collider looks one step ahead: layer 1's box at (2,2), shifted by step 1's x of
        // 10, starts at x 12.
        assertArrayEquals("layer 1 at x 10", new short[] {12, 2, 12, 12}, SpriteSheetCache.get_next_collider(actor));
        // Step 0 gives no list of part colliders; step 2, whose layer has a sub-layer, gives a
        // list with one entry.
        assertNull(SpriteSheetCache.get_active_colliders(actor));
        for (int step = 1; step <= 2; step++) {
            Thread.sleep(520);
            SpriteSheetCache.update_actor_loops(actor);
        }
        short[][] parts = SpriteSheetCache.get_active_colliders(actor);
        assertEquals(1, parts.length);
        assertArrayEquals("sub-layer 0 at x 20", new short[] {20, 0, 16, 16}, parts[0]);
        // At the last step, the next step wraps around to step 0.
        assertArrayEquals("back to the start", new short[] {0, 0, 16, 16}, SpriteSheetCache.get_next_collider(actor));
    }

    @Test
    public void bounceAndReverseSequencesTurnAndStop() throws Exception {
        // moves.frm: layer i is i+1 wide, so a collider's width tells the step; offsets x 0, +10, +5; 62 ms a step
        int split = SpriteSheetCache.load_split("player");
        int decal = SpriteSheetCache.get_decal("moves", split, true, false);
        int bounce = SpriteSheetCache.add_actor(decal, 0, 0, 0);
        int reverse = SpriteSheetCache.add_actor(decal, 1, 0, 0);
        // Expected {x, width} after each update, where width w means layer w-1: bounce runs steps
        // 0, 1, 2, 1, 0 and holds, and reverse runs 2, 1, 0 and holds.
        int[][] bounces = {{0, 1}, {10, 2}, {15, 3}, {10, 2}, {0, 1}, {0, 1}};
        int[][] reverses = {{15, 3}, {10, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
        for (int i = 0; i < bounces.length; i++) {
            if (i > 0) {
                // 80 ms is more than one 62 ms step but less than two, so each update advances one
                // step.
                Thread.sleep(80);
                SpriteSheetCache.update_actor_loops(bounce);
                SpriteSheetCache.update_actor_loops(reverse);
            }
            short[] b = SpriteSheetCache.getactivecollider(bounce);
            short[] r = SpriteSheetCache.getactivecollider(reverse);
            assertArrayEquals("bounce " + i, bounces[i], new int[] {b[0], b[2]});
            assertArrayEquals("reverse " + i, reverses[i], new int[] {r[0], r[2]});
        }
        // Having stopped at their ends, both actors report act_oneshot as true.
        assertTrue(SpriteSheetCache.act_oneshot[bounce]);
        assertTrue(SpriteSheetCache.act_oneshot[reverse]);
    }

    @Test
    public void readFromFileGivesAResourcesBytesOrNull() throws Exception {
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/player.frm")),
                SpriteSheetCache.read_from_file("/player.frm"));
        // A missing resource gives null rather than an exception.
        assertNull(SpriteSheetCache.read_from_file("/missing.frm"));
    }

    @Test
    public void removeDecalFreesItsFramesAndActorsAndRemoveSplitFreesTheSheet() {
        int decal = SpriteSheetCache.get_decal("player", -1, true, false);
        int actor = SpriteSheetCache.add_actor(decal, 0, 0, 0);
        SpriteSheetCache.remove_decal(decal, false);
        // Removing decal 0 clears its frame row and sets its actor's sequence to -1.
        assertNull(SpriteSheetCache.raw[0]);
        assertEquals(-1, SpriteSheetCache.act_sequence[actor]);
        // fullwidths[0] holds sheet 0's width, which is 16 for player.
        assertEquals("the sheet stays", 16, SpriteSheetCache.fullwidths[0]);
        SpriteSheetCache.remove_split(0);
        // A freed sheet slot reads width 0 and is the first slot load_split hands out again.
        assertEquals(0, SpriteSheetCache.fullwidths[0]);
        assertEquals("its slot is free again", 0, SpriteSheetCache.load_split("player"));
    }
}
