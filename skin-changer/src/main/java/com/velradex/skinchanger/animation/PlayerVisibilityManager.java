package com.velradex.skinchanger.animation;

import com.google.common.collect.Maps;
import com.velradex.skinchanger.textures.VisibilityTextureManager;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.veldanor.skin_changer.client.api.ISkin;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages demon visibility animations for players
 */
public class PlayerVisibilityManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * This lazy singleton has no locking and is meant to be reached from the client thread only.
     */
    private static PlayerVisibilityManager instance;

    /**
     * Plain HashMaps, touched on the client thread only: the delayed cleanup below waits on the
     * common pool, then hands the removal back to the client thread.
     */
    private final Map<PlayerModel, DemonVisibilityTransition> activeTransitions = Maps.newHashMap();
    // Store original skin for each player to restore when showing
    private final Map<PlayerModel, byte[]> originalSkins = Maps.newHashMap();
    // References to the frames currently in use
    private final Map<PlayerModel, byte[]> currentFrameRefs = Maps.newHashMap();

    private final Map<PlayerModel, ByteBuffer> byteBufferRefs = Maps.newHashMap();

    private final Map<PlayerModel, ISkin> skinRefs = Maps.newHashMap();

    private final SkinLoaderService skinLoader;

    private PlayerVisibilityManager() {
        this.skinLoader = SkinLoaderService.GetInstance();
        registerTickHandler();
    }

    public static PlayerVisibilityManager getInstance() {
        if (instance == null) {
            instance = new PlayerVisibilityManager();
        }
        return instance;
    }

    /**
     * Hide player with flame animation
     */
    public void hidePlayer(PlayerModel playerModel, byte[] skinData, String hexColor, String mode, int durationTicks) {
        LOGGER.info("Starting hide animation for {} (color: #{}, mode: {}, duration: {} ticks)",
                   playerModel.getName(), hexColor, mode, durationTicks);

        // Store original skin
        originalSkins.put(playerModel, skinData);

        // Immediately start hide animation
        DemonVisibilityTransition transition = new DemonVisibilityTransition(
            skinData,
            true, // hiding
            hexColor,
            mode,
            durationTicks
        );
        // Replaces any running transition for this player; the old one is dropped wherever it
        // stood.
        activeTransitions.put(playerModel, transition);
    }

    /**
     * Show player with reverse animation
     */
    public void showPlayer(PlayerModel playerModel, String hexColor, String mode, int durationTicks) {
        showPlayer(playerModel, null, hexColor, mode, durationTicks);
    }

    /**
     * Show player with reverse animation
     */
    public void showPlayer(PlayerModel playerModel, byte[] skinData, String hexColor, String mode, int durationTicks) {
        // Get original skin for reverse animation
        if (skinData != null) {
            originalSkins.put(playerModel, skinData);
        } else {
            // Without bytes from the caller, falls back to what the last hide stored; if neither
            // exists the show is skipped.
            skinData = originalSkins.get(playerModel);
        }
        if (skinData == null) {
            LOGGER.warn("No original skin data for {}, cannot show", playerModel.getName());
            return;
        }

        LOGGER.info("Starting show animation for {} (color: #{}, mode: {}, duration: {} ticks)",
                   playerModel.getName(), hexColor, mode, durationTicks);

        // Start show animation (reverse)
        DemonVisibilityTransition transition = new DemonVisibilityTransition(
            skinData,
            false, // showing (not hiding)
            hexColor,
            mode,
            durationTicks
        );
        activeTransitions.put(playerModel, transition);
    }

    /**
     * Check if player has active transition
     */
    public boolean hasActiveTransition(PlayerModel playerModel) {
        return activeTransitions.containsKey(playerModel);
    }

    /**
     * Stop all transitions and clear data
     */
    public void clearAll() {
        activeTransitions.clear();
        originalSkins.clear();
        currentFrameRefs.clear();
        byteBufferRefs.clear();
        skinRefs.clear();
        VisibilityTextureManager.getInstance().clearAll();
        LOGGER.info("Cleared all visibility transitions");
    }

    private void registerTickHandler() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (activeTransitions.isEmpty()) {
                return;
            }

            // Update all active transitions EVERY tick
            activeTransitions.entrySet().removeIf(entry -> {
                PlayerModel playerModel = entry.getKey();
                DemonVisibilityTransition transition = entry.getValue();

                try {
                    // Advance animation
                    byte[] frameData = transition.tick();

                    if (frameData == null) {
                        LOGGER.error("Frame data is NULL for {}! This causes flashing!", playerModel.getName());
                        // A null frame drops the transition without clearing its texture.
                        return true;
                    }

                    // Keep reference to the current frame
                    currentFrameRefs.put(playerModel, frameData);

                    // Load frame as visibility texture
                    VisibilityTextureManager visibilityTexManager = VisibilityTextureManager.getInstance();
                    class_2960 texLocation = visibilityTexManager.loadVisibilityFrame(playerModel, frameData);

                    if (texLocation == null) {
                        LOGGER.error("Failed to load visibility texture for {}!", playerModel.getName());
                    }

                    // Store reference for cleanup
                    currentFrameRefs.put(playerModel, frameData);

                    // Check if completed
                    if (transition.isCompleted()) {
                        LOGGER.info("Completed demon visibility animation for {}", playerModel.getName());

                        // Schedule delayed cleanup: wait in the background, clean up on the client thread
                        CompletableFuture.runAsync(() -> {
                            try {
                                Thread.sleep(500); // Delay before cleanup
                            } catch (InterruptedException ignored) {}
                        }).thenRunAsync(() -> {
                            // A transition started for the player meanwhile keeps its texture
                            if (activeTransitions.containsKey(playerModel)) {
                                return;
                            }

                            // Release references
                            currentFrameRefs.remove(playerModel);
                            byteBufferRefs.remove(playerModel);
                            skinRefs.remove(playerModel);

                            // Clear visibility texture only after full delay
                            VisibilityTextureManager.getInstance().clearTexture(playerModel);
                        }, class_310.method_1551());
                        // The transition is removed right away while cleanup is still pending, so
                        // hasActiveTransition turns false before the texture goes.
                        return true;
                    }

                    return false;
                } catch (Exception e) {
                    LOGGER.error("Error updating visibility transition for {}", playerModel.getName(), e);
                    currentFrameRefs.remove(playerModel);
                    byteBufferRefs.remove(playerModel);
                    skinRefs.remove(playerModel);
                    VisibilityTextureManager.getInstance().clearTexture(playerModel);
                    return true;
                }
            });
        });
    }
}
