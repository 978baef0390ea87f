/*
 * Drives visibility and alpha packets for Alex through a Game. Before each test, the library holds
 * a blue skin under "blue" and storage serves Alex green. Hides are followed to full transparency
 * and shows back to the skin, while alpha packets change only the alpha channel and hide armor and
 * shadow.
 */
package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 17 and 18: hide/show flames and transparency, with armor and shadow. */
class VisibilityAndAlphaTest {
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void join() throws Exception {
        game = Game.withAlex(dir);
        game.send("/skinlib add blue Blue " + Game.write(dir.resolve("in/blue.png"), Game.png(64, 64, Game.BLUE)));
        Game.serve("SKIN/STORAGE/Alex", Game.GREEN);
    }

    private String visibility(String more) {
        // The extra fields must start with a comma, so passing ,"hide":true sends {"uuid":"<Alex's
        // UUID>","name":"Alex","hide":true}.
        return game.packet("visibility", "{\"uuid\":\"" + Game.ALEX + "\",\"name\":\"Alex\"" + more + "}");
    }

    private String alpha(String more) {
        return game.packet("alpha", "{\"uuid\":\"" + Game.ALEX + "\",\"name\":\"Alex\"" + more + "}");
    }

    private static Predicate<BufferedImage> any(IntPredicate pixel) {
        return image -> {
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    if (pixel.test(image.getRGB(x, y)))
                        return true;
            return false;
        };
    }

    @Test
    void hideBurnsAwayAndShowBurnsBack() throws Exception {
        game.skin("lib:blue", 1, "");
        visibility(",\"hide\":true,\"hexColor\":\"00FF00\",\"mode\":\"linear\",\"duration\":20");
        // Waits for a frame with a visible pixel whose green byte is set, as hexColor 00FF00 asks
        // for while hiding.
        game.tickUntilShown("Alex", any(argb -> (argb >>> 24) != 0 && (argb & 0xFF00) != 0));
        assertTrue(game.send("render Alex").contains("armor=hidden shadow=hidden"));
        game.tickUntilShown("Alex", Game.allOf(0));

        // After four more ticks a show starts, and 700 ms with no ticks must leave the image
        // transparent, so nothing still running from the finished hide alters it before the show
        // is ticked.
        game.send("tick 4");
        visibility(",\"hide\":false,\"hexColor\":\"00FF00\",\"duration\":20");
        Thread.sleep(700);
        assertTrue(Game.all(game.shown("Alex"), 0), "the hide's cleanup keeps off the show started after it");
        game.tickUntilShown("Alex", any(argb -> (argb & 0xFF00) != 0));
        game.tickUntilShown("Alex", Game.allOf(Game.BLUE));
    }

    @Test
    void hideWithoutCustomSkinFetchesItAndUsesDefaults() throws Exception {
        visibility(",\"hide\":true");
        // With no hexColor given, waits for a pixel with its red byte set and its green byte below
        // FF.
        game.tickUntilShown("Alex", any(argb -> (argb & 0xFF0000) != 0 && (argb & 0xFF00) != 0xFF00));
        game.tickUntilShown("Alex", Game.allOf(0));
    }

    @Test
    void alphaChangesTheAlphaChannelOnly() throws Exception {
        game.skin("lib:blue", 1, "");
        alpha(",\"alpha\":100");
        // Alpha 100 is the byte 0x64, laid over RGB 0x0000FF.
        assertTrue(Game.all(game.shown("Alex"), 0x640000FF));
        assertTrue(game.send("render Alex").contains("armor=hidden shadow=hidden"));

        // 300 is clamped to 255, fully opaque, yet the shadow stays hidden while an alpha is set.
        alpha(",\"alpha\":300");
        assertTrue(Game.all(game.shown("Alex"), Game.BLUE), "clamped to 255");
        assertTrue(game.send("render Alex").contains("shadow=hidden"));

        alpha(",\"reset\":true");
        assertTrue(game.send("render Alex").contains("skin=skin_changer:skins/" + Game.ALEX + " cape=null model=wide armor=drawn shadow=drawn"));
    }
}
