/*
 * Registers a client-side /skinlib command tree whose subcommands read or change the shared
 * SkinLibrary instance and report back as chat lines. Each executor reads its Brigadier arguments,
 * makes one library call and returns 1 on success or 0 when a lookup, add or remove fails. Empty
 * list or search results and the help text still return 1. SkinLibrary.getInstance builds the
 * library on first use, so the first subcommand run also loads or creates catalog.json on disk.
 * All output goes through sendMessage.
 */
package com.velradex.skinchanger.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.velradex.skinchanger.library.SkinLibrary;

import java.io.File;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7157;

public class SkinLibraryCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess) {
        // Argument order matters: word stops at a space, string accepts a quoted name with spaces,
        // and greedyString must be last because it consumes the rest of the input, which lets a
        // path contain spaces. The executes on the root literal runs showHelp when /skinlib is
        // typed with no subcommand.
        dispatcher.register(ClientCommandManager.literal("skinlib")
                .then(ClientCommandManager.literal("add")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                        .then(ClientCommandManager.argument("path", StringArgumentType.greedyString())
                                                .executes(SkinLibraryCommand::addSkin)))))
                .then(ClientCommandManager.literal("remove")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(SkinLibraryCommand::removeSkin)))
                .then(ClientCommandManager.literal("list")
                        .executes(SkinLibraryCommand::listSkins))
                .then(ClientCommandManager.literal("info")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(SkinLibraryCommand::showSkinInfo)))
                .then(ClientCommandManager.literal("search")
                        .then(ClientCommandManager.argument("query", StringArgumentType.greedyString())
                                .executes(SkinLibraryCommand::searchSkins)))
                .then(ClientCommandManager.literal("dir")
                        .executes(SkinLibraryCommand::showDirectory))
                .executes(SkinLibraryCommand::showHelp)
        );
    }

    private static int showHelp(CommandContext<FabricClientCommandSource> context) {
        sendMessage("§6=== Skin Library Commands ===");
        sendMessage("§e/skinlib add <id> <name> <path> §7- Add skin to library");
        sendMessage("§e/skinlib remove <id> §7- Remove skin from library");
        sendMessage("§e/skinlib list §7- List all skins in library");
        sendMessage("§e/skinlib info <id> §7- Show skin information");
        sendMessage("§e/skinlib search <query> §7- Search skins by name");
        sendMessage("§e/skinlib dir §7- Show library directory path");
        sendMessage("");
        sendMessage("§7Note: Server can use /applyskin to apply library skins");
        return 1;
    }

    /**
     * Returns 0 for a missing file or a rejected add so Brigadier reports the command as
     * unsuccessful.
     */
    private static int addSkin(CommandContext<FabricClientCommandSource> context) {
        String id = StringArgumentType.getString(context, "id");
        String name = StringArgumentType.getString(context, "name");
        String path = StringArgumentType.getString(context, "path");

        SkinLibrary library = SkinLibrary.getInstance();

        // A relative path is resolved against the process working directory. The existence check
        // here only gives a specific chat message, since addSkin checks existence again.
        File file = new File(path);
        if (!file.exists()) {
            sendMessage("§cFile not found: " + path);
            return 0;
        }

        // addSkin also rejects a blank or duplicate id, a name not ending in .png, and an image
        // under 64x32 or neither square nor 2:1. For example, 64x64 and 128x64 pass, while 64x48
        // fails. All of these land in the one generic message below. On success it copies the file
        // to <id>.png and rewrites the catalog.
        if (library.addSkin(id, name, file, null)) {
            sendMessage("§aAdded skin '" + name + "' with ID: §e" + id);
            sendMessage("§7Total skins in library: " + library.size());
            return 1;
        } else {
            sendMessage("§cFailed to add skin! Check if ID already exists or file is invalid.");
            return 0;
        }
    }

    private static int removeSkin(CommandContext<FabricClientCommandSource> context) {
        String id = StringArgumentType.getString(context, "id");

        SkinLibrary library = SkinLibrary.getInstance();

        // removeSkin is false only for an unknown id. A skin file that cannot be deleted is logged
        // as a warning, and the entry is still removed and counted as success.
        if (library.removeSkin(id)) {
            sendMessage("§aRemoved skin with ID: §e" + id);
            sendMessage("§7Total skins in library: " + library.size());
            return 1;
        } else {
            sendMessage("§cSkin with ID '" + id + "' not found!");
            return 0;
        }
    }

    private static int listSkins(CommandContext<FabricClientCommandSource> context) {
        SkinLibrary library = SkinLibrary.getInstance();
        // getAllSkins returns a copy of the values of a HashMap, so listing order is unspecified
        // and can change as entries are added.
        java.util.Collection<com.velradex.skinchanger.library.SkinEntry> skins = library.getAllSkins();

        if (skins.isEmpty()) {
            sendMessage("§7Library is empty. Use §e/skinlib add§7 to add skins.");
            return 1;
        }

        sendMessage("§6=== Skin Library (" + skins.size() + " skins) ===");
        for (com.velradex.skinchanger.library.SkinEntry entry : skins) {
            sendMessage("§e" + entry.getId() + " §7- §f" + entry.getName());
        }
        sendMessage("§7Use §e/skinlib info <id>§7 for more details");
        return 1;
    }

    private static int showSkinInfo(CommandContext<FabricClientCommandSource> context) {
        String id = StringArgumentType.getString(context, "id");

        SkinLibrary library = SkinLibrary.getInstance();
        com.velradex.skinchanger.library.SkinEntry entry = library.getSkinEntry(id);

        if (entry == null) {
            sendMessage("§cSkin with ID '" + id + "' not found!");
            return 0;
        }

        sendMessage("§6=== Skin Info ===");
        sendMessage("§eID: §f" + entry.getId());
        sendMessage("§eName: §f" + entry.getName());
        // Skins added through this command have a null description, so this line appears only for
        // entries given one by the resource preload or updateSkin.
        if (entry.getDescription() != null && !entry.getDescription().isEmpty()) {
            sendMessage("§eDescription: §f" + entry.getDescription());
        }
        sendMessage("§eFilename: §7" + entry.getFilename());
        // addedTime holds milliseconds since the epoch. Date.toString prints it in the JVM's
        // default time zone.
        sendMessage("§eAdded: §7" + new java.util.Date(entry.getAddedTime()));
        // Tags can be null when a catalog entry loaded from JSON lacks the field, hence the null
        // check before join.
        if (entry.getTags() != null && entry.getTags().length > 0) {
            sendMessage("§eTags: §7" + String.join(", ", entry.getTags()));
        }
        return 1;
    }

    private static int searchSkins(CommandContext<FabricClientCommandSource> context) {
        String query = StringArgumentType.getString(context, "query");

        SkinLibrary library = SkinLibrary.getInstance();
        // search matches a case-insensitive substring of the name, the id or a non-null
        // description. For example, the query "Red" matches the id "red_knight".
        java.util.List<com.velradex.skinchanger.library.SkinEntry> results = library.search(query);

        if (results.isEmpty()) {
            sendMessage("§7No skins found matching: §e" + query);
            return 1;
        }

        sendMessage("§6=== Search Results (" + results.size() + ") ===");
        for (com.velradex.skinchanger.library.SkinEntry entry : results) {
            sendMessage("§e" + entry.getId() + " §7- §f" + entry.getName());
        }
        return 1;
    }

    private static int showDirectory(CommandContext<FabricClientCommandSource> context) {
        SkinLibrary library = SkinLibrary.getInstance();
        // The directory returned is the library subfolder that holds the PNG files. catalog.json
        // sits one level above it.
        File dir = library.getLibraryDirectory();

        sendMessage("§6=== Skin Library Directory ===");
        sendMessage("§7Path: §e" + dir.getAbsolutePath());
        sendMessage("§7Skins stored: §e" + library.size());
        sendMessage("");
        sendMessage("§7You can manually copy PNG files here and use §e/skinlib add§7 to register them");
        return 1;
    }

    private static void sendMessage(String message) {
        class_310 minecraft = class_310.method_1551();
        // When field_1724 is null, the message is discarded without any other output.
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_43496(class_2561.method_43470(message));
        }
    }
}
