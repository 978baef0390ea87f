/*
 * Checks how skin packets for Alex change what the client draws. Each test gets a fresh Game with
 * Alex present, sends Game.skin with a source, a version and extra JSON, then reads either Alex's
 * shown image or the "render Alex" line. Sources are served URLs, library ids, "original" storage
 * fetches and "default". A packet applies only when its version is above every earlier one, and a
 * disconnect clears that record.
 */
package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 to 14, 19 and 20: skins set by packet and what the player is drawn with. */
class SkinPacketTest {
    /**
     * Render fragment expected whenever no custom skin is in effect: the wide Steve texture.
     */
    static final String DEFAULT = "skin=minecraft:textures/entity/player/wide/steve.png";
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void join() throws Exception {
        game = Game.withAlex(dir);
    }

    /**
     * Writes a one-colour 64x64 PNG to in/<id>.png and passes the id in both leading slots, so
     * addToLibrary("red", RED) sends "/skinlib add red red " plus what Game.write returns.
     */
    private void addToLibrary(String id, int argb) throws Exception {
        game.send("/skinlib add " + id + " " + id + " " + Game.write(dir.resolve("in/" + id + ".png"), Game.png(64, 64, argb)));
    }

    @Test
    void urlSkinIsDownloadedAndShown() throws Exception {
        game.skin(Game.serve("url/red.png", Game.RED), 1, "");
        // URL skins arrive only after ticking, so the test ticks until Alex's image passes
        // Game.allOf(RED).
        game.tickUntilShown("Alex", Game.allOf(Game.RED));
        assertTrue(game.send("render Alex").contains("skin=skin_changer:skins/" + Game.ALEX + " cape=null model=wide armor=drawn shadow=drawn"));
    }

    @Test
    void badUrlShowsNothingNew() throws Exception {
        game.skin("not a url", 1, "");
        // Version 2 outranks the first packet, and the URL now names url/missing.png, which was
        // never served.
        game.skin(Game.serve("url/none.png", Game.RED).replace("none", "missing"), 2, "");
        game.send("tick 20");
        assertTrue(game.send("render Alex").contains(DEFAULT));
    }

    @Test
    void librarySkinIsShown() throws Exception {
        addToLibrary("red", Game.RED);
        game.skin("lib:red", 1, "");
        assertTrue(Game.all(game.shown("Alex"), Game.RED));
        game.skin("lib:unknown", 2, "");
        assertTrue(Game.all(game.shown("Alex"), Game.RED));
    }

    /** Stale and repeated versions are skipped; a newer one applies. */
    @Test
    void versionMustGrow() throws Exception {
        addToLibrary("red", Game.RED);
        addToLibrary("blue", Game.BLUE);
        game.skin("lib:red", 5, "");
        // Repeating version 5 and then dropping to 4 are both ignored, so red stays.
        game.skin("lib:blue", 5, "");
        game.skin("lib:blue", 4, "");
        assertTrue(Game.all(game.shown("Alex"), Game.RED));
        game.skin("lib:blue", 6, "");
        assertTrue(Game.all(game.shown("Alex"), Game.BLUE));
    }

    @Test
    void originalSkinComesFromStorage() throws Exception {
        Game.serve("SKIN/STORAGE/Alex", Game.GREEN);
        Game.serve("SKIN/STORAGE/Herobrine", Game.BLUE);
        // Bare "original" fetches the player's own name from storage, and "original:<name>"
        // fetches that name; an unserved name keeps the last skin.
        game.skin("original", 1, "");
        game.tickUntilShown("Alex", Game.allOf(Game.GREEN));
        game.skin("original:Herobrine", 2, "");
        game.tickUntilShown("Alex", Game.allOf(Game.BLUE));
        game.skin("original:Nobody", 3, "");
        game.send("tick 20");
        assertTrue(Game.all(game.shown("Alex"), Game.BLUE));
    }

    /** A newer packet handled while a download or a transition for an older one runs is what stays. */
    @Test
    void newerPacketOutlastsOlderWork() throws Exception {
        Game.serve("SKIN/STORAGE/Alex", Game.GREEN);
        game.skin("original", 1, "");
        game.skin("default", 2, "");
        // Versions 1 and 3 start fetches that defaults 2 and 4 outrank, and whatever those fetches
        // finish with later must not replace version 4.
        game.skin(Game.serve("url/slow.png", Game.RED), 3, "");
        game.skin("default", 4, "");
        game.send("tick 20");
        assertTrue(game.send("render Alex").contains(DEFAULT));

        addToLibrary("blue", Game.BLUE);
        game.skin("lib:blue", 5, "");
        game.skin(Game.serve("url/red.png", Game.RED), 6, ",\"animation\":\"fade\"");
        // Once the image stops being all blue, the version 6 fade is running when version 7
        // arrives.
        game.tickUntilShown("Alex", image -> !Game.all(image, Game.BLUE));
        game.skin("default", 7, "");
        // Fifty ticks outlast the fade, which must not end on red after being outranked.
        game.send("tick 50");
        assertTrue(game.send("render Alex").contains(DEFAULT));
    }

    @Test
    void defaultDropsTheCustomSkin() throws Exception {
        addToLibrary("red", Game.RED);
        game.skin("lib:red", 1, "");
        game.skin("default", 2, "");
        assertTrue(game.send("render Alex").contains(DEFAULT));
        assertNull(game.shown("Alex"));
    }

    @Test
    void disconnectClearsSkinsAndAlpha() throws Exception {
        addToLibrary("red", Game.RED);
        game.skin("lib:red", 1, "");
        game.packet("alpha", "{\"uuid\":\"" + Game.ALEX + "\",\"name\":\"Alex\",\"alpha\":10}");
        game.send("disconnect", "join Steve", "player Alex " + Game.ALEX + " 3 0 0");
        // The exact match with armor and shadow drawn shows that the alpha of 10 was dropped along
        // with the skin.
        assertEquals("[render] Alex " + DEFAULT + " cape=null model=wide armor=drawn shadow=drawn\n", game.send("render Alex"));
        // Had versions been kept, this repeated version 1 would be skipped as in versionMustGrow.
        game.skin("lib:red", 1, "");
        assertTrue(Game.all(game.shown("Alex"), Game.RED), "versions seen before the disconnect are forgotten");
    }
}
