/*
 * Registers the client's commands, loads bundled skins once the client has started, and keeps skin
 * subscriptions in step with the connection. On join it subscribes the local player and everyone
 * online through the connection's sender. After that, each newly loaded player entity other than
 * the local one is subscribed individually. On disconnect all subscription state is reset, so the
 * next join starts from nothing.
 */
package com.velradex.skinchanger;

import com.velradex.skinchanger.commands.SkinLibraryCommand;
import com.velradex.skinchanger.library.SkinLibrary;
import com.velradex.skinchanger.subscription.SkinSubscriptionState;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SkinChangerClient - client entry point: registers commands, loads bundled skins
 * and keeps skin subscriptions in sync with the connected players.
 */
public class SkinChangerClient implements ClientModInitializer {
    private static final Logger LOGGER = LogManager.getLogger("SkinChangerClient");

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing SkinChanger client features...");

        // Register client commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Runs inside the callback, so the library commands are added to whichever dispatcher
            // the event supplies.
            SkinLibraryCommand.register(dispatcher, registryAccess);
            LOGGER.info("Registered library commands");
        });

        // Load bundled skins on client start
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            LOGGER.info("Client started, loading bundled skins...");
            try {
                // Any exception is only logged, so the client keeps starting without the bundled
                // skins.
                SkinLibrary.getInstance().loadSkinsFromResources();
            } catch (Exception e) {
                LOGGER.error("Failed to load bundled skins", e);
            }
        });

        // Register subscription tracking
        registerSubscriptionHooks();

        LOGGER.info("SkinChanger client initialized successfully!");
    }

    private void registerSubscriptionHooks() {
        // Subscribe the local player and all online players on join
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // When field_1724 is null, neither subscription is sent for this join.
            if (client.field_1724 != null) {
                SkinSubscriptionState.subscribeViaSender(sender, client.field_1724.method_5667());
                // The local player's own id is sent first, then the bulk request for all online
                // players.
                SkinSubscriptionState.subscribeAllOnlineViaSender(sender);
            }
        });

        // Subscribe other players as they appear
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_742) {
                var mc = class_310.method_1551();
                // The local player is skipped because the join handler already subscribed it
                // through the sender; nothing happens while field_1724 is null.
                if (mc.field_1724 != null && !entity.method_5667().equals(mc.field_1724.method_5667())) {
                    SkinSubscriptionState.subscribe(entity.method_5667());
                }
            }
        });

        // Reset on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clearing here ensures the next server does not inherit subscriptions from the
            // previous connection.
            SkinSubscriptionState.reset();
        });
    }
}
