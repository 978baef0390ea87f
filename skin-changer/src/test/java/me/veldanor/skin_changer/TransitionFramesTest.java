/*
 * Tests the frame generators on their own. AnimatedSkinTransition moves from an old PNG to a new
 * one, giving one frame per tick() over a given tick count. DemonVisibilityTransition takes a skin
 * to full transparency or back to itself. Frames come back as PNG bytes, decoded with ImageIO for
 * pixel checks.
 */
package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velradex.skinchanger.animation.AnimatedSkinTransition;
import com.velradex.skinchanger.animation.AnimatedSkinTransition.TransitionStyle;
import com.velradex.skinchanger.animation.DemonVisibilityTransition;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The frame rules the animated jobs rest on. */
class TransitionFramesTest {
    private static BufferedImage image(byte[] png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    void fadeEasesAndCompletesAtTheLastTick() throws Exception {
        AnimatedSkinTransition fade = new AnimatedSkinTransition(Game.png(64, 64, Game.RED), Game.png(64, 64, Game.BLUE), TransitionStyle.FADE, 4);
        // The red byte falls DF, 7F, 1F as the blue byte rises 1F, 7F, DF. That is about 0.125,
        // 0.5 and 0.875 of 255 at ticks 1 to 3, eased rather than the linear 0.25, 0.5, 0.75, with
        // tick 4 exactly on the new skin.
        int[] expected = {0xFFDF001F, 0xFF7F007F, 0xFF1F00DF, Game.BLUE};
        for (int argb : expected) {
            // False before each of the four frames, so completion comes only with the last one.
            assertFalse(fade.isCompleted());
            assertTrue(Game.all(image(fade.tick()), argb), Integer.toHexString(argb));
        }
        assertTrue(fade.isCompleted());
        assertTrue(Game.all(image(fade.tick()), Game.BLUE));
    }

    @Test
    void everyStyleEndsOnTheNewSkin() throws Exception {
        for (TransitionStyle style : TransitionStyle.values()) {
            AnimatedSkinTransition transition = new AnimatedSkinTransition(Game.png(64, 64, Game.RED), Game.png(64, 64, Game.BLUE), style, 3);
            byte[] frame = null;
            // The test runs exactly as many ticks as the duration, so each style must finish on
            // that frame.
            for (int tick = 0; tick < 3; tick++)
                frame = transition.tick();
            assertTrue(transition.isCompleted(), style.name());
            assertTrue(Game.all(image(frame), Game.BLUE), style.name());
        }
    }

    private static BufferedImage lastFrame(DemonVisibilityTransition demon) throws Exception {
        byte[] frame = null;
        // Ticks with a 1 ms pause until completion and stops after 2000 ticks, so a transition
        // that never ends fails the next assertion instead of hanging.
        for (int i = 0; i < 2000 && !demon.isCompleted(); i++) {
            frame = demon.tick();
            Thread.sleep(1);
        }
        assertTrue(demon.isCompleted());
        return image(frame);
    }

    @Test
    void demonColourMustBeSixHexDigits() throws Exception {
        byte[] skin = Game.png(64, 64, Game.BLUE);
        // The colour must be exactly six hex digits, so a leading '#' and the three-digit short
        // form are rejected, while lowercase with mode "random" is accepted.
        assertThrows(IllegalArgumentException.class, () -> new DemonVisibilityTransition(skin, true, "#00FF00", "linear", 4));
        assertThrows(IllegalArgumentException.class, () -> new DemonVisibilityTransition(skin, true, "0F0", "linear", 4));
        assertTrue(Game.all(lastFrame(new DemonVisibilityTransition(skin, true, "00ff00", "random", 4)), 0));
    }

    @Test
    void hideEndsTransparentAndShowEndsOnTheSkin() throws Exception {
        byte[] skin = Game.png(64, 64, Game.BLUE);
        assertTrue(Game.all(lastFrame(new DemonVisibilityTransition(skin, true, "FF0000", "linear", 10)), 0));
        assertTrue(Game.all(lastFrame(new DemonVisibilityTransition(skin, false, "FF0000", "linear", 10)), Game.BLUE));
    }
}
