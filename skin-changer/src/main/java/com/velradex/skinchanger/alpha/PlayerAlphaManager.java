package com.velradex.skinchanger.alpha;

import com.google.common.collect.Maps;
import com.velradex.skinchanger.textures.VisibilityTextureManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PlayerAlphaManager - Manages per-player alpha transparency
 * Controls which players are visible by adjusting their skin alpha channel
 *
 * Features:
 * - Per-player alpha control (0-255)
 * - Caching per (playerId, alpha) combination
 * - Integration with VisibilityTextureManager
 */
public class PlayerAlphaManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Lazily created without synchronization, so getInstance is only safe from one thread; the
     * first call also registers the tick handler.
     */
    private static PlayerAlphaManager instance;

    /**
     * Keyed by the player model itself, so lookups depend on how that type defines equality.
     */
    private final Map<PlayerModel, Integer> playerAlphas = Maps.newHashMap(); // 0-255
    private final Map<PlayerModel, byte[]> originalSkins = Maps.newHashMap(); // For reverting
    /**
     * Keyed by player id and alpha, for example "id_128"; entries are never evicted except by
     * clearAll, and a new skin for the same id and alpha returns the old cached image.
     */
    private final Map<String, byte[]> alphaCache = new ConcurrentHashMap<>(); // playerId_alpha -> modified skin
    private final SkinLoaderService skinLoader;

    private PlayerAlphaManager() {
        this.skinLoader = SkinLoaderService.GetInstance();
        registerTickHandler();
    }

    public static PlayerAlphaManager getInstance() {
        if (instance == null) {
            instance = new PlayerAlphaManager();
        }
        return instance;
    }

    /**
     * Set alpha for a player
     * @param playerModel Player model
     * @param skinData Original skin data
     * @param alpha 0-255 (0=invisible, 255=fully visible)
     */
    public void setPlayerAlpha(PlayerModel playerModel, byte[] skinData, int alpha) {
        // Validate alpha
        alpha = Math.max(0, Math.min(255, alpha));

        LOGGER.info("Setting alpha for {}: {}", playerModel.getName(), alpha);

        // Save original if first time
        if (!this.originalSkins.containsKey(playerModel)) {
            this.originalSkins.put(playerModel, skinData);
        }

        // Store alpha
        this.playerAlphas.put(playerModel, alpha);

        // Apply alpha modification
        this.applyAlpha(playerModel);
    }

    /**
     * Reset player to original state (remove alpha)
     */
    public void resetPlayer(PlayerModel playerModel) {
        LOGGER.info("Resetting alpha for {}", playerModel.getName());

        // Cached alpha images for this player stay in alphaCache after a reset.
        this.playerAlphas.remove(playerModel);
        this.originalSkins.remove(playerModel);
        VisibilityTextureManager.getInstance().clearTexture(playerModel);
    }

    /**
     * Check if player has custom alpha
     */
    public boolean hasAlpha(PlayerModel playerModel) {
        return this.playerAlphas.containsKey(playerModel);
    }

    /**
     * Get player's alpha value
     */
    public Integer getAlpha(PlayerModel playerModel) {
        return this.playerAlphas.get(playerModel);
    }

    /**
     * Apply alpha to player's skin
     */
    private void applyAlpha(PlayerModel playerModel) {
        Integer alpha = this.playerAlphas.get(playerModel);
        byte[] skinData = this.originalSkins.get(playerModel);

        // Returns quietly for players with no stored alpha or skin.
        if (alpha == null || skinData == null) {
            return;
        }

        try {
            String cacheKey = playerModel.getId() + "_" + alpha;
            byte[] alphaSkin = this.alphaCache.get(cacheKey);

            if (alphaSkin == null) {
                // Generate modified skin with alpha
                alphaSkin = this.generateAlphaSkin(skinData, alpha);
                this.alphaCache.put(cacheKey, alphaSkin);
            }

            // Apply to player
            VisibilityTextureManager visibilityTexManager = VisibilityTextureManager.getInstance();
            // Failures here and in generation are logged per player and do not stop the other
            // players being refreshed.
            visibilityTexManager.loadVisibilityFrame(playerModel, alphaSkin);
        } catch (Exception e) {
            LOGGER.error("Error applying alpha to {}", playerModel.getName(), e);
        }
    }

    /**
     * Generate skin with alpha channel modification
     * Modifies only the alpha channel, preserving RGB
     */
    private byte[] generateAlphaSkin(byte[] skinData, int targetAlpha) throws Exception {
        // Both images are closed by try-with-resources even when decoding or encoding throws.
        try (class_1011 skinImage = class_1011.method_4309(new ByteArrayInputStream(skinData));
             class_1011 resultImage = new class_1011(skinImage.method_4307(), skinImage.method_4323(), true)) {

            int width = skinImage.method_4307();
            int height = skinImage.method_4323();

            // Process each pixel
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int originalColor = skinImage.method_4315(x, y);

                    // Extract RGBA components
                    int r = (originalColor >> 0) & 0xFF;
                    int g = (originalColor >> 8) & 0xFF;
                    int b = (originalColor >> 16) & 0xFF;
                    int a = (originalColor >> 24) & 0xFF;

                    // Modify alpha only if pixel is not fully transparent
                    if (a == 0) {
                        // Truly transparent pixel - keep transparent
                        resultImage.method_4305(x, y, 0);
                    } else {
                        // Apply alpha multiplication
                        int newAlpha = (int)((float) a * targetAlpha / 255.0f);
                        // Pack back to RGBA (ABGR format in NativeImage)
                        int newColor = (newAlpha << 24) | (b << 16) | (g << 8) | r;
                        resultImage.method_4305(x, y, newColor);
                    }
                }
            }

            // Convert to BufferedImage and encode to PNG
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            // Copy pixels from NativeImage to BufferedImage
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgba = resultImage.method_4315(x, y);
                    // NativeImage uses ABGR, BufferedImage uses ARGB
                    int a = (rgba >> 24) & 0xFF;
                    int b = (rgba >> 16) & 0xFF;
                    int g = (rgba >> 8) & 0xFF;
                    int r = (rgba >> 0) & 0xFF;
                    int argb = (a << 24) | (r << 16) | (g << 8) | b;
                    bufferedImage.setRGB(x, y, argb);
                }
            }

            // Encode to PNG
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", baos);
            return baos.toByteArray();
        }
    }

    /**
     * Register tick handler to periodically refresh alpha
     */
    private void registerTickHandler() {
        // Single-element array so the lambda can mutate the counter.
        final int[] tickCounter = {0};
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (this.playerAlphas.isEmpty()) {
                return;
            }

            tickCounter[0]++;
            // Re-applies every 20 ticks; counting pauses while no player has an alpha set.
            if (tickCounter[0] < 20) { // 1 second
                return;
            }
            tickCounter[0] = 0;

            // Refresh alphas for all tracked players
            for (PlayerModel player : this.playerAlphas.keySet()) {
                this.applyAlpha(player);
            }
        });
    }

    /**
     * Clear all alpha states (reset all players)
     */
    public void clearAll() {
        // Iterate over a copy, resetPlayer removes entries from playerAlphas
        for (PlayerModel player : new ArrayList<>(this.playerAlphas.keySet())) {
            this.resetPlayer(player);
        }
        // Extra clears cover entries in originalSkins that have no alpha, and the cache that
        // resetPlayer leaves behind.
        this.playerAlphas.clear();
        this.originalSkins.clear();
        this.alphaCache.clear();
        LOGGER.info("Cleared all alpha states");
    }
}
