package com.velradex.skinchanger.textures;

import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for managing visibility textures.
 */
@SuppressWarnings("all")
public class VisibilityTextureManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Lazy and unsynchronized, so getInstance is meant to be reached from one thread only; two
     * racing callers could each build an instance.
     */
    private static VisibilityTextureManager instance;

    /**
     * Keyed by PlayerModel, so lookups depend on its equals and hashCode.
     */
    private final Map<PlayerModel, StrongSkinTexture> activeTextures = Maps.newHashMap();
    private final Map<PlayerModel, class_2960> textureLocations = Maps.newHashMap();

    private VisibilityTextureManager() {
        // Private constructor for singleton
    }

    /**
     * Get the singleton instance
     */
    public static VisibilityTextureManager getInstance() {
        if (instance == null) {
            instance = new VisibilityTextureManager();
        }
        return instance;
    }

    /**
     * Load pixel data from a frame as a visibility texture for the player entity model
     *
     * @param playerModel The player model to apply the texture to
     * @param frameData   The frame pixel data
     * @return The texture location or null if loading failed
     */
    public class_2960 loadVisibilityFrame(PlayerModel playerModel, byte[] frameData) {
        try {
            // Create a direct ByteBuffer for the frame data
            ByteBuffer buffer = ByteBuffer.allocateDirect(frameData.length).order(ByteOrder.nativeOrder());
            buffer.put(frameData);
            buffer.rewind();

            // One location per player is reused across frames, so each new frame replaces the
            // texture registered under it rather than adding another.
            class_2960 location = this.textureLocations.get(playerModel);
            if (location == null) {
                // Create a unique location identifier for this player's visibility
                location = class_2960.method_60655("skin_changer", "visibility/" +
                        playerModel.getId().toLowerCase() + "_" + UUID.randomUUID());

                this.textureLocations.put(playerModel, location);
            }

            // Create texture from buffer
            StrongSkinTexture texture = new StrongSkinTexture(location, buffer);

            // Register the texture with the Minecraft texture manager
            class_1060 textureManager = class_310.method_1551().method_1531();
            // Registering under an existing location replaces that entry with the new texture
            // object.
            textureManager.method_4616(location, texture);
            this.activeTextures.put(playerModel, texture);

            return location;
        } catch (Exception e) {
            LOGGER.error("Failed to load visibility frame", e);
            return null;
        }
    }

    /**
     * Get the texture location for a player if it exists
     *
     * @param playerModel The player model
     * @return The texture location or null if not found
     */
    public class_2960 getTextureLocation(PlayerModel playerModel) {
        return this.textureLocations.get(playerModel);
    }

    /**
     * Check if a player has an active visibility texture
     *
     * @param playerModel The player model to check
     * @return True if a visibility texture exists
     */
    public boolean hasTexture(PlayerModel playerModel) {
        return this.activeTextures.containsKey(playerModel);
    }

    /**
     * Clear the visibility texture for a player
     *
     * @param playerModel The player model to clear
     */
    public void clearTexture(PlayerModel playerModel) {
        // Clean up the texture
        StrongSkinTexture texture = this.activeTextures.remove(playerModel);
        if (texture != null)
            texture.cleanup();


        // Removed independently of activeTextures, so a location left by a failed load is still
        // unregistered.
        class_2960 location = this.textureLocations.remove(playerModel);
        if (location != null) {
            // Unregister from texture manager
            class_1060 textureManager = class_310.method_1551().method_1531();
            textureManager.method_4615(location);
        }

        // Logged even when the player had nothing to clear.
        LOGGER.info("Cleared visibility texture for {}", playerModel.getName());
    }

    /**
     * Clean up all active textures
     */
    public void clearAll() {
        // Iterate over a copy, since clearTexture removes entries from the map
        for (PlayerModel player : new ArrayList<>(this.activeTextures.keySet()))
            this.clearTexture(player);

        LOGGER.info("Cleared all visibility textures");
    }
}
