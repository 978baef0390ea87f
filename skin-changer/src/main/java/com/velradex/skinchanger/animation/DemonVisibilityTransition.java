package com.velradex.skinchanger.animation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import lombok.Getter;

import net.minecraft.class_1011;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Demon visibility animation - body gradually disappears/appears from edges with flames
 * Pre-generates all frames on creation for smooth playback
 */
public class DemonVisibilityTransition {
    private static final Logger LOGGER = LogManager.getLogger();

    private final byte[] skinData;
    private final boolean isHiding; // true = hide, false = show
    private final int duration; // in ticks
    private final int effectColorR;
    private final int effectColorG;
    private final int effectColorB;
    private final boolean randomMode;

    private int currentTick = 0;
    @Getter
    private boolean completed = false;
    @Getter
    private byte[] currentFrame = null;

    // Pre-generated frames cache: tick -> frame data
    private final java.util.Map<Integer, byte[]> frameCache = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean pregenerationComplete = false;

    public DemonVisibilityTransition(byte[] skinData, boolean isHiding, String hexColor, String mode, int durationTicks) {
        this.skinData = skinData;
        this.isHiding = isHiding;
        // Clamped to at least 1 so progress = tick / duration never divides by zero; a duration of
        // 0 or less plays as a single-frame animation.
        this.duration = Math.max(1, durationTicks);

        // Parse hex color
        try {
            // Only the first six characters are read, so "FF8800" and "FF8800AA" give the same
            // color; a leading '#', a shorter string or a null all end up as
            // IllegalArgumentException.
            this.effectColorR = Integer.parseInt(hexColor.substring(0, 2), 16);
            this.effectColorG = Integer.parseInt(hexColor.substring(2, 4), 16);
            this.effectColorB = Integer.parseInt(hexColor.substring(4, 6), 16);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid hex color: " + hexColor, e);
        }

        // Any mode other than "random" (case-insensitive) selects the uniform blend; a null mode
        // throws before any frame is made.
        this.randomMode = mode.equalsIgnoreCase("random");

        // Generate initial frame immediately (will be overridden by pregeneration)
        try {
            // Decodes a throwaway copy for the first frame only; the pregeneration thread decodes
            // its own, so the two never share an image.
            class_1011 skinImage = class_1011.method_4309(new ByteArrayInputStream(skinData));
            // Progress 0.01 gives a frame already slightly into the effect, so tick() has
            // something to show before pregeneration finishes.
            this.currentFrame = generateDemonFrame(skinImage, 0.01f);
            // Stored under key 1, where pregeneration later overwrites it with the real tick-1
            // frame.
            frameCache.put(1, this.currentFrame);
            skinImage.close();
        } catch (Exception e) {
            LOGGER.warn("Failed to generate initial frame, will use original", e);
            // If decoding fails, the untouched skin bytes stand in, so currentFrame is never null
            // after construction.
            this.currentFrame = skinData;
        }

        // Start async pregeneration of ALL frames
        startPregeneration();
    }

    /**
     * Start async pregeneration of all animation frames
     */
    private void startPregeneration() {
        // Runs on the shared pool rather than the caller's thread; tick() reads frameCache only
        // once pregenerationComplete is set, and that volatile write happens after every put.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            LOGGER.info("Pregenerating {} frames for demon {} animation...", duration, isHiding ? "hide" : "show");
            long startTime = System.currentTimeMillis();

            class_1011 skinImage = null;
            try {
                skinImage = class_1011.method_4309(new ByteArrayInputStream(skinData));

                // Generate all frames from 1 to duration
                for (int tick = 1; tick <= duration; tick++) {
                    // Example: duration 40 gives progress 0.025 at tick 1 and exactly 1.0 at tick
                    // 40.
                    float progress = (float) tick / duration;
                    byte[] frame = generateDemonFrame(skinImage, progress);
                    frameCache.put(tick, frame);
                }

                this.pregenerationComplete = true;
                long elapsed = System.currentTimeMillis() - startTime;
                LOGGER.info("Demon animation pregeneration complete! {} frames in {}ms", duration, elapsed);

            } catch (Exception e) {
                // On failure pregenerationComplete stays false, so tick() keeps returning the
                // initial frame and the animation never completes on its own.
                LOGGER.error("Error during demon animation pregeneration", e);
            } finally {
                if (skinImage != null) {
                    try {
                        skinImage.close();
                    } catch (Exception ignored) {}
                }
            }
        }, me.veldanor.skin_changer.common.SharedPool.get());
    }

    /**
     * Advance animation and return the frame to display
     */
    public byte[] tick() {
        // After completion the last frame stays on screen; for a hide that is the fully cut-out
        // skin.
        if (completed) {
            return currentFrame != null ? currentFrame : skinData;
        }

        // Wait for pregeneration if not complete yet
        if (!pregenerationComplete) {
            // The tick counter does not advance while waiting, so playback always starts from tick
            // 1 however long pregeneration takes.
            return currentFrame; // Return initial frame while waiting
        }

        currentTick++;
        float progress = Math.min(1.0f, (float) currentTick / duration);

        try {
            // Get pre-generated frame from cache
            byte[] nextFrame = frameCache.get(currentTick);
            if (nextFrame != null) {
                currentFrame = nextFrame;
            } else if (currentFrame == null) {
                // Fallback: try to find any cached frame
                for (int offset = -2; offset <= 2; offset++) {
                    nextFrame = frameCache.get(currentTick + offset);
                    if (nextFrame != null) {
                        currentFrame = nextFrame;
                        break;
                    }
                }
            }

            // Check if animation is complete
            if (progress >= 1.0f) {
                completed = true;
                // Clean up cache
                frameCache.clear();
            }

            return currentFrame != null ? currentFrame : skinData;
        } catch (Exception e) {
            LOGGER.error("Error in demon visibility animation", e);
            completed = true;
            return currentFrame != null ? currentFrame : skinData;
        }
    }

    /**
     * Generate single demon frame for given progress (0-1)
     * Creates true "cutout" effect - completely transparent holes, not faded pixels
     */
    private byte[] generateDemonFrame(class_1011 skinImage, float progress) throws Exception {
        int width = skinImage.method_4307();
        int height = skinImage.method_4323();
        try (class_1011 resultImage = new class_1011(width, height, true)) {

            // Random seed for this frame (deterministic per-frame)
            java.util.Random random = new java.util.Random((int)(progress * 1000));

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int originalColor = skinImage.method_4315(x, y);
                    // Pixels come as packed ABGR: red in the low byte, alpha in the high byte.
                    int r = (originalColor >> 0) & 0xFF;
                    int g = (originalColor >> 8) & 0xFF;
                    int b = (originalColor >> 16) & 0xFF;
                    int a = (originalColor >> 24) & 0xFF;

                    // Skip already transparent pixels
                    if (a == 0) {
                        resultImage.method_4305(x, y, 0);
                        continue;
                    }

                    // Calculate pixel's "appearance order" based on its position in the skin
                    float pixelProgress = getPixelProgressWithOverlay(x, y, width, height);

                    // For show animation, invert the pixel order
                    if (!isHiding) {
                        pixelProgress = 1.0f - pixelProgress;
                    }

                    // Distance from where the animation front is
                    float distanceFromEdge = progress - pixelProgress;

                    // Determine pixel state: transparent, flame edge, or normal
                    boolean shouldBeTransparent;
                    boolean isOnEdge;

                    if (isHiding) {
                        // 0.08 is the width of the flame band in progress units: pixels more than
                        // 0.08 behind the front are holes, and pixels within it burn.
                        shouldBeTransparent = distanceFromEdge > 0.08f;
                        isOnEdge = distanceFromEdge > 0 && distanceFromEdge <= 0.08f;
                    } else {
                        // For show animation: visible when progress passes pixel position
                        shouldBeTransparent = distanceFromEdge < -0.08f;
                        // For show, the band sits just ahead of the front, so a pixel burns for
                        // 0.08 of the run before returning to its original color.
                        isOnEdge = distanceFromEdge >= -0.08f && distanceFromEdge < 0;
                    }

                    if (shouldBeTransparent) {
                        // Completely transparent - creates real hole!
                        resultImage.method_4305(x, y, 0);
                    } else if (isOnEdge) {
                        // Edge pixel - flames appear here!
                        float edgeIntensity;
                        if (isHiding) {
                            // Intensity is 1 right at the front and drops to 0 at the far edge of
                            // the band; for example, distance 0.04 gives 0.5.
                            edgeIntensity = 1.0f - (distanceFromEdge / 0.08f);
                        } else {
                            edgeIntensity = 1.0f - (Math.abs(distanceFromEdge) / 0.08f);
                        }

                        if (randomMode) {
                            // RANDOM MODE: Create scattered flames
                            // Only some pixels become flames, creating organic fire effect
                            float flameChance = edgeIntensity * 0.85f; // 85% max chance
                            if (random.nextFloat() < flameChance) {
                                // Flame pixel - vary color for more realism
                                float colorVariation = 0.7f + random.nextFloat() * 0.3f;
                                int fireR = (int)(effectColorR * colorVariation);
                                int fireG = (int)(effectColorG * colorVariation);
                                int fireB = (int)(effectColorB * colorVariation);
                                // Alpha is floored at 100 so even weak flames stay visible; the
                                // color is packed back in ABGR order.
                                int fireA = Math.max(100, (int)(a * (0.4f + edgeIntensity * 0.6f)));
                                int fireColor = (fireA << 24) | (fireB << 16) | (fireG << 8) | fireR;
                                resultImage.method_4305(x, y, fireColor);
                            } else {
                                // Dark unburned pixel - very dim
                                int fadedA = (int)(a * edgeIntensity * 0.5f);
                                // Halving each channel darkens the pixel; alpha also shrinks
                                // toward 0 as the pixel falls further behind the front.
                                int fadedColor = (fadedA << 24) | ((b/2) << 16) | ((g/2) << 8) | (r/2);
                                resultImage.method_4305(x, y, fadedColor);
                            }
                        } else {
                            // NORMAL MODE: Uniform fire blend
                            int fireR = (int)(r * 0.3f + effectColorR * edgeIntensity * 0.7f);
                            int fireG = (int)(g * 0.3f + effectColorG * edgeIntensity * 0.7f);
                            int fireB = (int)(b * 0.3f + effectColorB * edgeIntensity * 0.7f);
                            // Keeps 30% of the skin color and adds up to 70% effect color; alpha
                            // is floored at 128.
                            int fireA = Math.max(128, (int)(a * (0.5f + edgeIntensity * 0.5f)));
                            int fireColor = (fireA << 24) | (fireB << 16) | (fireG << 8) | fireR;
                            resultImage.method_4305(x, y, fireColor);
                        }
                    } else {
                        // Normal pixel - unchanged
                        resultImage.method_4305(x, y, originalColor);
                    }
                }
            }

            return imageToBytes(resultImage);
        }
    }

    /**
     * Map skin pixel coordinates to an animation progress value (0-1)
     */
    private float getPixelProgressWithOverlay(int x, int y, int width, int height) {
        // Normalize to 64x64 skin coordinates
        float nx = (x / (float) width) * 64;
        float ny = (y / (float) height) * 64;

        float unifiedY;

        // Some skin regions are shifted vertically so they animate together with other regions
        if (ny >= 16 && ny < 32 && nx >= 0 && nx < 16) {
            // Rows 16-32 → 32-48
            unifiedY = (ny - 16) + 32;
        } else if (ny >= 32 && ny < 48 && nx >= 0 && nx < 16) {
            unifiedY = ny;
        } else if (ny >= 48 && ny < 64 && nx >= 16 && nx < 32) {
            // Rows 48-64 → 32-48
            unifiedY = (ny - 48) + 32;
        } else if (ny >= 48 && ny < 64 && nx >= 0 && nx < 16) {
            // Rows 48-64 → 32-48
            unifiedY = (ny - 48) + 32;

        } else if (ny >= 32 && ny < 48 && nx >= 16 && nx < 40) {
            // Rows 32-48 → 16-32
            unifiedY = ny - 16;
        } else if (ny >= 32 && ny < 48 && nx >= 40 && nx < 56) {
            // Rows 32-48 → 16-32
            unifiedY = ny - 16;
        } else if (ny >= 48 && ny < 64 && nx >= 32 && nx < 64) {
            // Rows 48-64 → 16-32
            unifiedY = (ny - 48) + 16;

        } else {
            // Other areas
            unifiedY = ny;
        }

        // Ranges over [0, 1); for example, unifiedY 32 gives 0.5, so that row turns at the
        // midpoint of a hide.
        return unifiedY / 64.0f;
    }

    private byte[] imageToBytes(class_1011 image) throws Exception {
        int width = image.method_4307();
        int height = image.method_4323();

        // Convert from NativeImage (ABGR) to BufferedImage (ARGB)
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgba = image.method_4315(x, y);
                // rgba is in ABGR format (little-endian)
                int a = (rgba >> 24) & 0xFF;
                int b = (rgba >> 16) & 0xFF;
                int g = (rgba >> 8) & 0xFF;
                int r = (rgba >> 0) & 0xFF;

                // Convert to ARGB
                int argb = (a << 24) | (r << 16) | (g << 8) | b;
                // BufferedImage expects ARGB, so red and blue swap places relative to the ABGR
                // source.
                bufferedImage.setRGB(x, y, argb);
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(bufferedImage, "PNG", baos);
        return baos.toByteArray();
    }
}
