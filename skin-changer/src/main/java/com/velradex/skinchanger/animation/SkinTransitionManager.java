/*
 * Runs animated skin changes: each player with a transition has an AnimatedSkinTransition whose
 * tick() frame is passed to the skin loader from the end-of-client-tick handler, on every second
 * tick, until the transition reports completion or throws. When no previous skin is given, the old
 * skin is fetched on a pool thread from SKIN_SERVER_URL plus the player's name through
 * SkinProviderController. If that fails, a darkened copy of the new skin is the starting image; if
 * that also fails, the new skin is loaded without animation. The fetch result is handed back
 * through the executor returned by class_310.method_1551(), and only there is the transition map
 * changed on that path.
 */
package com.velradex.skinchanger.animation;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages animated skin transitions for players
 */
public class SkinTransitionManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Created on the first getInstance call; the constructor registers the tick handler, so
     * creating the instance is what starts the per-tick updates.
     */
    private static SkinTransitionManager instance;

    /**
     * Holds at most one transition per player; starting a new one for the same player replaces the
     * old entry.
     */
    private final Map<PlayerModel, AnimatedSkinTransition> activeTransitions = Maps.newHashMap();
    private final SkinLoaderService skinLoader;

    // Skin storage URL; the skinchanger.storageUrl system property points it elsewhere
    public static final String SKIN_SERVER_URL =
            System.getProperty("skinchanger.storageUrl", "https://skins.example/SKIN/STORAGE/");

    private SkinTransitionManager() {
        this.skinLoader = SkinLoaderService.GetInstance();
        registerTickHandler();
    }

    public static SkinTransitionManager getInstance() {
        if (instance == null) {
            instance = new SkinTransitionManager();
        }
        return instance;
    }

    /**
     * Start skin transition animation for player
     * @param playerModel Player to animate
     * @param oldSkinData Previous skin (null = download current skin from server)
     * @param newSkinData New skin
     * @param style Transition style
     * @param durationTicks Duration in Minecraft ticks (20 ticks = 1 second)
     */
    public void startTransition(PlayerModel playerModel, byte[] oldSkinData, byte[] newSkinData,
                               AnimatedSkinTransition.TransitionStyle style, int durationTicks) {
        // If there is no old skin data, fetch it first
        if (oldSkinData == null) {
            LOGGER.info("No previous custom skin for {}, downloading from server...", playerModel.getName());
            // The method returns before any transition exists, so hasActiveTransition stays false
            // for this player until the download and its fallback have finished.
            loadCurrentSkinAndAnimate(playerModel, newSkinData, style, durationTicks);
            return;
        }

        // Start animation with provided old skin
        startAnimationInternal(playerModel, oldSkinData, newSkinData, style, durationTicks);
    }

    private void startAnimationInternal(PlayerModel playerModel, byte[] oldSkinData, byte[] newSkinData,
                                       AnimatedSkinTransition.TransitionStyle style, int durationTicks) {
        LOGGER.info("Starting {} skin transition for {} (duration: {} ticks)",
                   style, playerModel.getName(), durationTicks);

        // The transition is built before the old one is removed, and the put below replaces the
        // entry.
        AnimatedSkinTransition transition = new AnimatedSkinTransition(
            oldSkinData,
            newSkinData,
            style,
            durationTicks
        );

        // Stop any existing transition
        stopTransition(playerModel);

        activeTransitions.put(playerModel, transition);
    }

    /**
     * Load current skin from server, try multiple methods, fallback to darkened
     */
    private void loadCurrentSkinAndAnimate(PlayerModel playerModel, byte[] newSkinData,
                                          AnimatedSkinTransition.TransitionStyle style, int durationTicks) {
        // Use SkinProviderController to download skin properly
        me.veldanor.skin_changer.server.SkinProviderController controller =
            me.veldanor.skin_changer.server.SkinProviderController.GetInstance();

        // supplyAsync without an executor runs the download on the common pool, off the tick
        // thread.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                // Method 1: Try loading from server by nickname
                String skinUrl = SKIN_SERVER_URL + playerModel.getName();
                LOGGER.info("Downloading current skin from: {}", skinUrl);

                boolean success = controller.setPlayerSkinByURL(playerModel, new java.net.URL(skinUrl), false);

                if (success) {
                    // A successful call has already stored the downloaded skin in the controller,
                    // so it is read back from there.
                    byte[] currentSkin = controller.getPlayerSkinData(playerModel).getSkin();
                    LOGGER.info("Successfully downloaded current skin from server ({} bytes)", currentSkin.length);
                    return currentSkin;
                } else {
                    LOGGER.warn("Failed to download skin from server, will use darkened version");
                    return null;
                }
            } catch (Exception e) {
                LOGGER.warn("Error downloading skin from server: {}", e.getMessage());
                return null;
            }
        }).thenAcceptAsync(currentSkin -> {
            byte[] oldSkin = currentSkin;

            // Method 2: If failed, create darkened version as fallback
            if (oldSkin == null) {
                LOGGER.info("Using darkened version as fallback");
                // A dimmed copy of the new skin, so the animation runs from a dark version of the
                // same skin to the full one.
                oldSkin = createDarkenedSkin(newSkinData);
            }

            // Method 3: Start animation with whatever old skin we have
            if (oldSkin != null) {
                startAnimationInternal(playerModel, oldSkin, newSkinData, style, durationTicks);
            } else {
                LOGGER.warn("All methods failed, loading skin without animation");
                // Reached only when darkening also fails and returns null.
                skinLoader.loadPlayerSkin(playerModel, newSkinData);
            }
        }, net.minecraft.class_310.method_1551());
    }

    private byte[] createDarkenedSkin(byte[] skinData) {
        // Both images are closed by try-with-resources even when conversion throws; the darkened
        // one has the same size as the original.
        try (net.minecraft.class_1011 originalImage = net.minecraft.class_1011.method_4309(new ByteArrayInputStream(skinData));
             net.minecraft.class_1011 darkenedImage = new net.minecraft.class_1011(originalImage.method_4307(), originalImage.method_4323(), true)) {

            int width = originalImage.method_4307();
            int height = originalImage.method_4323();

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Read packed ABGR pixel
                    int rgba = originalImage.method_4315(x, y);
                    // The packed pixel is ABGR: red sits in the lowest byte and alpha in the
                    // highest.
                    int r = (rgba >> 0) & 0xFF;
                    int g = (rgba >> 8) & 0xFF;
                    int b = (rgba >> 16) & 0xFF;
                    int a = (rgba >> 24) & 0xFF;

                    // Darken by 70% (multiply by 0.3)
                    r = (int)(r * 0.3);
                    g = (int)(g * 0.3);
                    b = (int)(b * 0.3);

                    // Pack back into ABGR for NativeImage
                    int darkened = (a << 24) | (b << 16) | (g << 8) | r;
                    darkenedImage.method_4305(x, y, darkened);
                }
            }

            // Convert NativeImage to BufferedImage
            java.awt.image.BufferedImage bufferedImage = new java.awt.image.BufferedImage(
                width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);

            // Reorders each pixel from ABGR to ARGB for BufferedImage, e.g. ABGR 0xFF00003C (r=60)
            // becomes ARGB 0xFF3C0000.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgba = darkenedImage.method_4315(x, y);
                    int a = (rgba >> 24) & 0xFF;
                    int b = (rgba >> 16) & 0xFF;
                    int g = (rgba >> 8) & 0xFF;
                    int r = (rgba >> 0) & 0xFF;
                    int argb = (a << 24) | (r << 16) | (g << 8) | b;
                    bufferedImage.setRGB(x, y, argb);
                }
            }

            // Convert to bytes (PNG)
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(bufferedImage, "PNG", baos);

            return baos.toByteArray();
        } catch (Exception e) {
            LOGGER.error("Failed to create darkened skin", e);
            // A null result makes the caller load the new skin without animation.
            return null;
        }
    }

    /**
     * Stop transition for player
     */
    public void stopTransition(PlayerModel playerModel) {
        // Removing the entry only stops further frames; whatever frame was last loaded stays on
        // the player.
        activeTransitions.remove(playerModel);
    }

    /**
     * Check if player has active transition
     */
    public boolean hasActiveTransition(PlayerModel playerModel) {
        return activeTransitions.containsKey(playerModel);
    }

    /**
     * Stop all transitions
     */
    public void clearAll() {
        activeTransitions.clear();
        LOGGER.info("Cleared all active skin transitions");
    }

    /**
     * Counts ticks since the last update and is reset to 0 after each update.
     */
    private int tickCounter = 0;
    private static final int UPDATE_INTERVAL = 2; // Update every 2 ticks

    private void registerTickHandler() {
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // While no transitions exist the counter does not advance, so the first update after a
            // start can come on the next tick or the one after.
            if (activeTransitions.isEmpty()) {
                return;
            }

            // Throttle updates
            tickCounter++;
            // With an interval of 2: the first tick raises the counter to 1 and returns, the
            // second raises it to 2, updates and resets it.
            if (tickCounter < UPDATE_INTERVAL) {
                return;
            }
            tickCounter = 0;

            // Update all active transitions
            activeTransitions.entrySet().removeIf(entry -> {
                PlayerModel playerModel = entry.getKey();
                AnimatedSkinTransition transition = entry.getValue();

                try {
                    // Get current animated frame
                    byte[] frameData = transition.tick();

                    // Apply to player
                    skinLoader.loadPlayerSkin(playerModel, frameData);

                    // Remove if completed
                    if (transition.isCompleted()) {
                        LOGGER.info("Completed skin transition for {}", playerModel.getName());
                        return true;
                    }

                    return false;
                } catch (Exception e) {
                    LOGGER.error("Error updating skin transition for {}", playerModel.getName(), e);
                    // A failing transition is dropped so it does not throw again on every update;
                    // the last loaded frame remains on the player.
                    return true; // Remove on error
                }
            });
        });
    }
}
