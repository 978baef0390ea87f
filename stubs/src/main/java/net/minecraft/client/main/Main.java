// Stand-in for the game's client main: starts the client with the mods' entrypoints, then acts on typed
// lines as the game acts on what its player and the server do:
//   /<command>                      a client command
//   join <name> [uuid]              join a world as the local player
//   player <name> <uuid> <x> <y> <z> another player appears in the world
//   packet <id> <json>              a payload from the server, its body the JSON's UTF-8 bytes
//   tick [n]                        n client ticks of 50 ms
//   render <name> [file.png]        what the renderer shows for that player
//   disconnect                      leave the world
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_7157;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;
import net.minecraft.class_8710;
import net.minecraft.class_898;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_970;

/**
 * Runs a client with no window or game loop, unlike the game's Main, which parses launch options
 * and runs the client. start calls each main entrypoint and then each client entrypoint by
 * reflection, fires client-started, and returns a consumer that handles one typed line at a time.
 * Commands, player and render only work after join, which creates the world, the local player, the
 * player list entry and the command dispatcher. disconnect clears all of these, and the client
 * only advances when a tick line runs queued tasks and fires end-of-tick.
 */
public final class Main {
    private final class_310 client;
    private final PrintStream out;
    private final Map<String, class_640> playerList = new LinkedHashMap<>();
    private final class_970 armorRenderer = new class_970();
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
    };
    private class_634 handler;
    private CommandDispatcher<FabricClientCommandSource> dispatcher;

    private Main(class_310 client) {
        this.client = client;
        this.out = client.out;
    }

    public static Consumer<String> start(File gameDir, PrintStream out, List<String> mainEntrypoints,
                                         List<String> clientEntrypoints) throws ReflectiveOperationException {
        RenderSystem.initRenderThread();
        class_310 client = new class_310(gameDir, out);
        for (String name : mainEntrypoints)
            ((ModInitializer) Class.forName(name).getConstructor().newInstance()).onInitialize();
        for (String name : clientEntrypoints)
            ((ClientModInitializer) Class.forName(name).getConstructor().newInstance()).onInitializeClient();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        return new Main(client)::accept;
    }

    private void accept(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            if (words[0].startsWith("/")) {
                command(line.trim().substring(1));
                return;
            }
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? UUID.fromString(words[2])
                        : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
                case "player" -> player(line.trim().split("\\s+"));
                case "packet" -> packet(words[1], words[2]);
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "render" -> render(words[1], words.length > 2 ? new File(words[2]) : null);
                case "disconnect" -> disconnect();
                case "" -> {
                }
                default -> out.println("[error] Unknown line: " + line);
            }
        } catch (Exception e) {
            out.println("[error] " + e);
        }
    }

    private void command(String input) {
        if (dispatcher == null)
            throw new IllegalStateException("Client commands are registered when a world is joined");
        try {
            dispatcher.execute(input, source);
        } catch (IllegalArgumentException e) {
            out.println("[chat] " + e.getMessage());
        }
    }

    private void join(String name, UUID uuid) {
        if (client.field_1687 != null)
            disconnect();
        handler = new class_634();
        client.field_1687 = new class_638();
        // The local player always spawns at 0, 0, 0, where the game would place it at the position
        // the server sends.
        client.field_1724 = new class_746(new GameProfile(uuid, name), new class_243(0, 0, 0));
        client.field_1687.method_18456().add(client.field_1724);
        playerList.put(name, new class_640(client.field_1724.method_7334()));
        ClientPlayNetworking.connection = this::send;
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
        out.println("[joined] " + name + " " + uuid);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking.connection, client);
    }

    @SuppressWarnings("unchecked")
    private void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139<? super class_9129, ? extends class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null)
            throw new IllegalArgumentException("Payload type " + id + " is not registered for sending");
        class_9129 buf = new class_9129(new byte[0]);
        ((class_9139<class_9129, class_8710>) codec).encode(buf, payload);
        out.println("[sent] " + id + " " + HexFormat.of().formatHex(buf.written()));
    }

    private void player(String[] words) {
        if (client.field_1687 == null)
            throw new IllegalStateException("Not in a world");
        class_742 player = new class_742(new GameProfile(UUID.fromString(words[2]), words[1]), new class_243(
                Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
        client.field_1687.method_18456().add(player);
        playerList.put(words[1], new class_640(player.method_7334()));
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(player, client.field_1687);
    }

    private void packet(String id, String json) {
        String[] parts = id.split(":", 2);
        class_9139<? super class_9129, ? extends class_8710> codec =
                PayloadTypeRegistry.playS2C().codec(class_2960.method_60655(parts[0], parts[1]));
        if (codec == null)
            throw new IllegalArgumentException("Unknown payload id " + id);
        if (!ClientPlayNetworking.receive(codec.decode(new class_9129(json.getBytes(StandardCharsets.UTF_8))), client))
            out.println("[error] No receiver for " + id);
    }

    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each tick sleeps a fixed 50 ms and does no work of its own, so time only passes when
            // a tick line asks for it.
            Thread.sleep(50);
            client.runTasks();
            RenderSystem.replayQueue();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
    }

    private void render(String name, File file) throws IOException {
        class_640 entry = playerList.get(name);
        if (entry == null)
            throw new IllegalArgumentException("No player named " + name);
        class_742 entity = client.field_1687.method_18456().stream()
                .filter(player -> player.method_7334().getName().equals(name)).findFirst().orElseThrow();
        RenderSystem.replayQueue();
        class_8685 skin = entry.getSkin();
        boolean armor = armorRenderer.render(entity);
        boolean shadow = class_898.renderShadowOf(entity, client.field_1687);
        out.println("[render] " + name + " skin=" + skin.comp_1626() + " cape=" + skin.comp_1627()
                + " model=" + (skin.comp_1629() == class_8685.class_7920.field_41122 ? "slim" : "wide")
                + " armor=" + (armor ? "drawn" : "hidden") + " shadow=" + (shadow ? "drawn" : "hidden"));
        if (file != null) {
            class_1044 texture = client.method_1531().method_4619(skin.comp_1626());
            class_1011 pixels = texture == null ? null : TextureUtil.image(texture.method_4624());
            if (pixels == null)
                out.println("[render] no pixels for " + skin.comp_1626());
            else
                pixels.writeTo(file);
        }
    }

    private void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        client.field_1724 = null;
        client.field_1687 = null;
        playerList.clear();
        dispatcher = null;
        ClientPlayNetworking.connection = null;
        out.println("[disconnected]");
    }
}
