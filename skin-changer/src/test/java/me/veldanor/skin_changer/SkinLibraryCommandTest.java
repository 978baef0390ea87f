/*
 * Tests the /skinlib chat command against a fresh client per test, joined as Steve. Results are
 * checked in skinchanger/library and skinchanger/catalog.json under the temporary game folder. The
 * bundled placeholder skin is present at the start, which is why the counts begin at one.
 */
package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 to 9: /skinlib and the library's checks. */
class SkinLibraryCommandTest {
    @TempDir
    Path dir;
    Game game;
    Path library;

    @BeforeEach
    void join() throws Exception {
        game = new Game(dir);
        game.send("join Steve");
        library = dir.resolve("skinchanger/library");
    }

    @Test
    void helpLists() {
        String help = game.send("/skinlib");
        assertTrue(help.contains("/skinlib add <id> <name> <path> - Add skin to library"));
        assertTrue(help.contains("/skinlib dir - Show library directory path"));
    }

    @Test
    void addCopiesTheSkinAndRewritesTheCatalog() throws Exception {
        Path file = Game.write(dir.resolve("in/red.png"), Game.png(64, 32, Game.RED));
        // The quoted name is taken as one argument, and a 64 by 32 image is accepted.
        String chat = game.send("/skinlib add red \"Red Skin\" " + file);
        assertTrue(chat.contains("Added skin 'Red Skin' with ID: red"));
        // The stored file must be a byte-for-byte copy of the source, not a re-encoded image.
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(library.resolve("red.png")));
        String catalog = Files.readString(dir.resolve("skinchanger/catalog.json"));
        assertTrue(catalog.contains("\"name\": \"Red Skin\"") && catalog.contains("\"filename\": \"red.png\""));
    }

    @Test
    void addRejectsBadFilesAndDuplicates() throws Exception {
        Path good = Game.write(dir.resolve("in/good.png"), Game.png(64, 64, Game.RED));
        game.send("/skinlib add good Good " + good);
        // Each line fails for a different reason: a duplicate id, a 32 by 16 image, a 64 by 48
        // image whose ratio matches neither accepted 64 by 64 nor 64 by 32, a .txt name despite
        // PNG contents, and bytes that are not a PNG.
        String[] bad = {
                "good Again " + good,
                "small Small " + Game.write(dir.resolve("in/small.png"), Game.png(32, 16, Game.RED)),
                "ratio Ratio " + Game.write(dir.resolve("in/ratio.png"), Game.png(64, 48, Game.RED)),
                "text Text " + Game.write(dir.resolve("in/skin.txt"), Game.png(64, 64, Game.RED)),
                "fake Fake " + Game.write(dir.resolve("in/fake.png"), "not a png".getBytes())};
        for (String args : bad)
            assertTrue(game.send("/skinlib add " + args).contains("Failed to add skin!"), args);
        // A missing path gets its own message instead of the generic failure.
        assertTrue(game.send("/skinlib add lost Lost " + dir.resolve("in/lost.png")).contains("File not found"));
        try (var files = Files.list(library)) {
            // The two files are the bundled placeholder and good.png.
            assertEquals(2, files.count(), "only the bundled and the good skin are stored");
        }
        assertTrue(Files.readString(dir.resolve("skinchanger/catalog.json")).contains("\"name\": \"Good\""));
    }

    @Test
    void malformedCatalogLeavesTheLibraryUsable(@TempDir Path other) throws Exception {
        // The catalog is cut off mid-string, so it cannot be parsed, yet the bundled skin must
        // still be listed.
        Game.write(other.resolve("skinchanger/catalog.json"), "[{\"id\": \"cut".getBytes());
        assertTrue(new Game(other).send("join Steve", "/skinlib list").contains("placeholder - Placeholder"));
    }

    @Test
    void removeDeletesFileAndEntry() throws Exception {
        Path file = Game.write(dir.resolve("in/red.png"), Game.png(64, 64, Game.RED));
        game.send("/skinlib add red Red " + file);
        assertTrue(game.send("/skinlib remove red").contains("Removed skin with ID: red"));
        assertFalse(Files.exists(library.resolve("red.png")));
        assertFalse(Files.readString(dir.resolve("skinchanger/catalog.json")).contains("\"red\""));
        // A second removal reports the id as not found.
        assertTrue(game.send("/skinlib remove red").contains("Skin with ID 'red' not found!"));
    }

    @Test
    void listShowsEntriesOrAHint() {
        // The header carries the count, and each entry follows on its own chat line as "id -
        // name".
        assertTrue(game.send("/skinlib list").contains("=== Skin Library (1 skins) ===\n[chat] placeholder - Placeholder"));
        game.send("/skinlib remove placeholder");
        assertTrue(game.send("/skinlib list").contains("Library is empty. Use /skinlib add to add skins."));
    }

    @Test
    void infoShowsTheEntry() {
        String info = game.send("/skinlib info placeholder");
        assertTrue(info.contains("ID: placeholder") && info.contains("Name: Placeholder")
                && info.contains("Description: Blank bundled skin") && info.contains("Filename: placeholder.png")
                && info.contains("Added: ") && info.contains("Tags: bundled"), info);
        assertTrue(game.send("/skinlib info nope").contains("Skin with ID 'nope' not found!"));
    }

    @Test
    void searchMatchesNameIdOrDescriptionInAnyCase() {
        // The two-word query matches the description "Blank bundled skin" despite the case
        // difference, and HOLDER yields exactly one result through the id or name.
        assertTrue(game.send("/skinlib search BLANK bundled").contains("placeholder - Placeholder"));
        assertTrue(game.send("/skinlib search HOLDER").contains("=== Search Results (1) ==="));
        assertTrue(game.send("/skinlib search zebra").contains("No skins found matching: zebra"));
    }

    @Test
    void dirShowsPathAndCount() {
        String chat = game.send("/skinlib dir");
        // The library path is shown in absolute form.
        assertTrue(chat.contains("Path: " + library.toAbsolutePath()) && chat.contains("Skins stored: 1"), chat);
    }
}
