/*
 * Starts launched clients and checks that the mod came up: its command answers, its packet
 * channels have receivers, it subscribes on join, its mixin handlers are on the game classes, and
 * bundled skins reach the library.
 */
package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path dir;

    /** Job 1: both entrypoints ran, the five payload types and their receivers exist, the mixins are applied. */
    @Test
    void modStartsWithPayloadsAndMixins() throws Exception {
        Game game = Game.withAlex(dir);
        assertTrue(game.send("/skinlib").contains("=== Skin Library Commands ==="));
        // Empty JSON objects are enough here, since failure is only the error for an unknown
        // payload or a missing receiver.
        for (String channel : new String[]{"channel", "library", "visibility", "alpha"}) {
            String received = game.packet(channel, "{}");
            assertFalse(received.contains("Unknown payload id") || received.contains("No receiver"), channel);
        }
        // Disconnecting and joining again must print the subscribe message sent to the server.
        assertTrue(game.send("disconnect", "join Steve").contains("[sent] pekhuisyn:subscribe"));

        assertTrue(hasHandler(game.gameClass("net.minecraft.class_640"), "overrideSkin"));
        assertTrue(hasHandler(game.gameClass("net.minecraft.class_970"), "cancelArmorForTransparent"));
        assertTrue(hasHandler(game.gameClass("net.minecraft.class_898"), "cancelShadowForInvisible"));
    }

    /**
     * Matches by substring because a handler merged into a target class can carry extra text
     * around its name.
     */
    private static boolean hasHandler(Class<?> target, String handler) {
        return Arrays.stream(target.getDeclaredMethods()).map(Method::getName).anyMatch(name -> name.contains(handler));
    }

    /** Job 2: the bundled skin is in the library on start. */
    @Test
    void bundledSkinsEnterTheLibrary() throws Exception {
        Game game = new Game(dir);
        assertTrue(game.send("join Steve", "/skinlib list").contains("placeholder - Placeholder"));
    }

    /** Job 2: a listed file that is missing, or an id leading out of the library, is skipped; the others still load. */
    @Test
    void badBundledEntriesAreSkipped(@TempDir Path resources) throws Exception {
        // A resource root with its own skins.json supplies three entries: one whose file is
        // missing, one whose id starts with "../", and one valid entry.
        Path skins = resources.resolve("assets/skin_changer/skins");
        Game.write(skins.resolve("skins.json"), ("{\"skins\":[{\"id\":\"gone\",\"name\":\"Gone\",\"file\":\"gone.png\"},"
                + "{\"id\":\"../escaped\",\"name\":\"Escaped\",\"file\":\"here.png\"},"
                + "{\"id\":\"here\",\"name\":\"Here\",\"file\":\"here.png\"}]}").getBytes());
        Game.write(skins.resolve("here.png"), Game.png(64, 64, Game.RED));
        String list = new Game(dir, resources).send("join Steve", "/skinlib list");
        assertTrue(list.contains("here - Here"));
        assertFalse(list.contains("gone") || list.contains("Escaped"));
        // The library folder is skinchanger/library, so the "../escaped" id would have written
        // skinchanger/escaped.png.
        assertFalse(Files.exists(dir.resolve("skinchanger/escaped.png")));
    }
}
