/*
 * Checks animated skin changes by sending channel and library packets to a launched client,
 * advancing ticks and reading back the pixels a player is drawn with. Each test starts from the
 * same setup: Steve joined with Alex 3 blocks away, two one-colour skins in the library and a
 * green skin served for Alex. Assertions compare whole images or single pixels against exact ARGB
 * values, so both frame timing and colour blending are pinned down.
 */
package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15, 16 and 21: animated changes, the library packet and the public calls. */
class AnimationTest {
    static final String HANDLER = "com.velradex.skinchanger.handlers.PacketHandler";
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void join() throws Exception {
        game = Game.withAlex(dir);
        // Each library id is "c" plus the colour's hex, so RED 0xFFFF0000 becomes cffff0000 and
        // BLUE 0xFF0000FF becomes cff0000ff. The x is the display name.
        for (int argb : new int[]{Game.RED, Game.BLUE})
            game.send("/skinlib add c" + Integer.toHexString(argb) + " x " + Game.write(dir.resolve("in/" + argb + ".png"), Game.png(64, 64, argb)));
        // Alex's stored skin is green, and the first animated change for Alex blends from it.
        Game.serve("SKIN/STORAGE/Alex", Game.GREEN);
    }

    /**
     * Sends a skin packet moving Alex to the blue library skin at version 2. The extra text is
     * spliced in before the closing brace, so it must start with a comma.
     */
    private String toBlue(String name, String more) {
        return game.packet("channel", "{\"uuid\":\"" + Game.ALEX + "\",\"name\":\"" + name + "\",\"skin\":\"lib:cff0000ff\",\"version\":2" + more + "}");
    }

    private String library(String more) {
        return game.packet("library", "{\"skinId\":\"cff0000ff\"" + more + "}");
    }

    private static int first(BufferedImage image) {
        return image.getRGB(0, 0);
    }

    /**
     * Starts from red at version 1, then runs a four-tick fade to blue. The first tick still shows
     * red. The second shows red 0xDF and blue 0x1F, about seven eighths and one eighth of 255, and
     * a third tick keeps that frame. Five more ticks end on pure blue.
     */
    @Test
    void fadeShowsAFrameEverySecondTickAndEndsOnTheNewSkin() throws Exception {
        game.skin("lib:cffff0000", 1, "");
        toBlue("Alex", ",\"animation\":\"fade\",\"animationDuration\":4");
        game.send("tick");
        assertTrue(Game.all(game.shown("Alex"), Game.RED));
        game.send("tick");
        assertTrue(Game.all(game.shown("Alex"), 0xFFDF001F), "eased to 1/8 of the way");
        game.send("tick");
        assertTrue(Game.all(game.shown("Alex"), 0xFFDF001F));
        game.send("tick 5");
        assertTrue(Game.all(game.shown("Alex"), Game.BLUE));
    }

    /**
     * An unrecognised animation name still animates, using a style whose centre pixel differs from
     * its corner after 20 ticks, and it still ends on blue.
     */
    @Test
    void unknownStyleKeepsTheDefaultStyle() throws Exception {
        game.skin("lib:cffff0000", 1, "");
        toBlue("Alex", ",\"animation\":\"sparkle\",\"animationDuration\":4");
        game.send("tick 20");
        BufferedImage radial = game.shown("Alex");
        assertFalse(radial.getRGB(32, 32) == first(radial), "the default radial style, not 4-frame fade");
        game.tickUntilShown("Alex", Game.allOf(Game.BLUE));
    }

    /**
     * Alex's first change blends from the stored green skin, so a frame with both green and blue
     * channels set appears. Ghost has no stored skin, so its frames have zero red and green with
     * full alpha, blending from a darker blue.
     */
    @Test
    void firstChangeStartsFromTheStoredSkinElseADarkenedCopy() throws Exception {
        toBlue("Alex", ",\"animation\":\"fade\",\"animationDuration\":10");
        game.tickUntilShown("Alex", image -> (first(image) & 0xFF00) != 0 && (first(image) & 0xFF) != 0);
        game.tickUntilShown("Alex", Game.allOf(Game.BLUE));

        game.send("player Ghost 22222222-2222-3333-4444-555555555555 5 0 0");
        game.packet("channel", "{\"uuid\":\"22222222-2222-3333-4444-555555555555\",\"name\":\"Ghost\",\"skin\":\"lib:cff0000ff\","
                + "\"version\":1,\"animation\":\"fade\",\"animationDuration\":10}");
        BufferedImage frame = game.tickUntilShown("Ghost", image -> first(image) != Game.BLUE);
        assertEquals(0xFF000000, first(frame) & 0xFFFFFF00, "blends from a darker blue only");
        game.tickUntilShown("Ghost", Game.allOf(Game.BLUE));
    }

    /**
     * Far is 100 blocks away and Alex 3. A targeted library packet changes only Alex while Steve
     * keeps the default steve.png. A radius-10 packet then reaches Steve but not Far, even after
     * 50 ticks.
     */
    @Test
    void libraryPacketAnimatesTheTargetOrEveryoneAround() throws Exception {
        game.send("player Far 33333333-2222-3333-4444-555555555555 100 0 0");
        library(",\"targetUuid\":\"" + Game.ALEX + "\",\"targetName\":\"Alex\",\"animationStyle\":\"fade\",\"animationDuration\":2");
        game.tickUntilShown("Alex", Game.allOf(Game.BLUE));
        assertTrue(game.send("render Steve").contains("steve.png"));

        library(",\"applyToAllAround\":true,\"radius\":10");
        game.tickUntilShown("Steve", Game.allOf(Game.BLUE));
        game.send("tick 50");
        assertTrue(game.send("render Far").contains("steve.png"));
    }

    /**
     * With animation disabled, the change lands at once. After re-enabling, the first transition
     * style with duration 2 shows 0xFF7F007F after two ticks, half of 255 in red and in blue, on
     * the way from blue to red. A negative duration still reaches blue within four ticks. The
     * library's ids are the bundled placeholder plus the two added skins, and an update is in
     * catalog.json as soon as the call returns.
     */
    @Test
    void publicCallsChangeTheNextChange() throws Exception {
        game.call(HANDLER, "setAnimationEnabled", false);
        toBlue("Alex", ",\"animation\":\"fade\"");
        assertTrue(Game.all(game.shown("Alex"), Game.BLUE), "applied at once");

        game.call(HANDLER, "toggleAnimations");
        Class<?> styles = game.gameClass("com.velradex.skinchanger.animation.AnimatedSkinTransition$TransitionStyle");
        // getEnumConstants returns constants in declaration order, so index 0 is the first
        // declared style.
        game.call(HANDLER, "setTransitionStyle", styles.getEnumConstants()[0]);
        game.call(HANDLER, "setTransitionDuration", 2);
        game.packet("library", "{\"skinId\":\"cffff0000\",\"targetUuid\":\"" + Game.ALEX + "\",\"targetName\":\"Alex\"}");
        game.send("tick 2");
        assertTrue(Game.all(game.shown("Alex"), 0xFF7F007F), "a fade halfway");
        game.call(HANDLER, "setTransitionDuration", -5);
        library(",\"targetUuid\":\"" + Game.ALEX + "\",\"targetName\":\"Alex\"");
        game.send("tick 4");
        assertTrue(Game.all(game.shown("Alex"), Game.BLUE), "one frame");

        String library = "com.velradex.skinchanger.library.SkinLibrary";
        assertEquals(Set.of("placeholder", "cffff0000", "cff0000ff"), game.call(library, "getAllSkinIds"));
        game.call(library, "updateSkin", "placeholder", "Renamed", null, new String[]{"new"});
        String catalog = Files.readString(dir.resolve("skinchanger/catalog.json"));
        assertTrue(catalog.contains("\"name\": \"Renamed\"") && catalog.contains("\"new\""), catalog);
    }
}
