/*
 * Acts as the Fabric entry point: it creates the SkinChanger instance, registers the custom
 * payload codecs, and then wires the packet handlers. Four channels are registered for
 * server-to-client play traffic and one subscribe channel for client-to-server traffic.
 */
package me.veldanor.skin_changer.fabric;

import com.velradex.skinchanger.handlers.PacketHandler;
import com.velradex.skinchanger.network.RawBytePayloads;

import me.veldanor.skin_changer.SkinChanger;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SkinChangerFabric implements ModInitializer {
    public static final Logger LOGGER = LogManager.getLogger("SkinChanger");
    SkinChanger instance;

    @Override
    public void onInitialize() {
        instance = new SkinChanger();

        // Register payload types
        PayloadTypeRegistry.playS2C().register(RawBytePayloads.SkinChannelPayload.TYPE,
                RawBytePayloads.SkinChannelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RawBytePayloads.LibraryChannelPayload.TYPE,
                RawBytePayloads.LibraryChannelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RawBytePayloads.VisibilityChannelPayload.TYPE,
                RawBytePayloads.VisibilityChannelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RawBytePayloads.AlphaChannelPayload.TYPE,
                RawBytePayloads.AlphaChannelPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RawBytePayloads.SubscribeChannelPayload.TYPE,
                RawBytePayloads.SubscribeChannelPayload.CODEC);

        PacketHandler.registerHandlers();
    }
}
