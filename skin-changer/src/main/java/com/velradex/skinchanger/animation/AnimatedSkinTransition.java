/*
 * Builds a series of PNG-encoded frames that blend an old skin into a new one over a fixed number
 * of ticks, in one of five styles. The constructor immediately starts a job on the SharedPool
 * executor that decodes both skins once and fills frameCache with frames keyed 1..duration. tick()
 * is called once per step; it takes the cached frame for its tick number or builds that frame on
 * demand, and marks the transition completed on the last tick. Every style writes into an image
 * sized like the new skin, reads both sources through nearest-neighbour scaling, and passes the
 * result to imageToBytes for channel reordering and PNG encoding.
 */
package com.velradex.skinchanger.animation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import lombok.Getter;

import me.veldanor.skin_changer.common.SharedPool;

import net.minecraft.class_1011;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Animated skin transitions
 * Smooth fade/dissolve transitions between skins
 */
public class AnimatedSkinTransition {
    private static final Logger LOGGER = LogManager.getLogger();

    @Getter
    private final byte[] oldSkinData;
    @Getter
    private final byte[] newSkinData;
    @Getter
    private final TransitionStyle style;
    private final int duration; // in ticks
    private int currentTick = 0;
    /**
     * Volatile because the pregeneration thread reads it to stop early while tick() sets it on the
     * calling thread.
     */
    @Getter
    private volatile boolean completed = false;
    @Getter
    private byte[] currentFrame = null;

    // Frame cache, filled by pregeneration on the shared pool while tick() reads it
    private final Map<Integer, byte[]> frameCache = new ConcurrentHashMap<>();
    /**
     * pregenerating stays true until the job's finally block; pregenerationComplete turns true
     * whenever the frame loop exits without an exception, including an early stop because
     * completed was set.
     */
    private boolean pregenerating = false;
    private boolean pregenerationComplete = false;

    public AnimatedSkinTransition(byte[] oldSkinData, byte[] newSkinData, TransitionStyle style, int durationTicks) {
        this.oldSkinData = oldSkinData;
        this.newSkinData = newSkinData;
        this.style = style;
        // Clamped to at least 1, so the progress divisions and the ms-per-frame log never divide
        // by zero; a request for 0 ticks becomes a one-tick transition.
        this.duration = Math.max(1, durationTicks);

        // Start pre-generation immediately
        this.startPregeneration();
    }

    /**
     * Pre-generate all frames asynchronously
     */
    private void startPregeneration() {
        this.pregenerating = true;
        // Returns immediately, so the constructor does not wait for any frame to be built.
        CompletableFuture.runAsync(() -> {
            LOGGER.info("Pregenerating {} frames for {} animation...", this.duration, this.style);
            long startTime = System.currentTimeMillis();

            class_1011 oldImage = null;
            class_1011 newImage = null;

            try {
                // Decode source images ONCE
                oldImage = class_1011.method_4309(new ByteArrayInputStream(this.oldSkinData));
                newImage = class_1011.method_4309(new ByteArrayInputStream(this.newSkinData));

                LOGGER.info("Decoded source images, generating frames...");

                // Generate all frames using decoded images, until tick() completes the transition
                for (int tick = 1; tick <= this.duration && !this.completed; tick++) {
                    // Same progress formula as tick(), so the frame stored under key N matches
                    // what tick() would compute at currentTick N.
                    float linearProgress = Math.min(1.0f, (float) tick / this.duration);
                    float progress = this.easeInOutQuad(linearProgress);

                    byte[] frame = this.generateFrameWithImages(oldImage, newImage, progress);
                    // Keys run from 1 to duration, matching currentTick after tick() increments
                    // it.
                    this.frameCache.put(tick, frame);
                }

                this.pregenerationComplete = true;
                long elapsed = System.currentTimeMillis() - startTime;
                // Integer division: for example, 130 ms spread over 20 frames logs 6 ms/frame.
                LOGGER.info("Pregeneration complete! {} frames in {}ms ({} ms/frame)",
                        this.duration, elapsed, elapsed / this.duration);
            } catch (Exception e) {
                LOGGER.error("Error during frame pregeneration", e);
                // Frames already cached stay usable; tick() builds any missing ones on demand.
                this.pregenerationComplete = false;
            } finally {
                // Close images
                if (oldImage != null) {
                    try {
                        oldImage.close();
                    } catch (Exception e) {
                        LOGGER.warn("Error closing old image", e);
                    }
                }
                if (newImage != null) {
                    try {
                        newImage.close();
                    } catch (Exception e) {
                        LOGGER.warn("Error closing new image", e);
                    }
                }
                this.pregenerating = false;
            }
        }, SharedPool.get());
    }

    /**
     * Tick the animation and return current frame
     */
    public byte[] tick() {
        // Once completed, every call returns the new skin bytes unchanged and does no more image
        // work.
        if (this.completed) {
            return this.newSkinData;
        }

        // The increment comes before the lookup, so the first call uses key 1, the first frame
        // pregenerated.
        this.currentTick++;
        float linearProgress = Math.min(1.0f, (float) this.currentTick / this.duration);

        // Apply easing for smoother animation
        float progress = this.easeInOutQuad(linearProgress);

        try {
            // Use pregenerated frame from cache
            if (this.frameCache.containsKey(this.currentTick)) {
                this.currentFrame = this.frameCache.get(this.currentTick);
            } else {
                // Fallback: generate on demand
                this.currentFrame = this.generateFrame(progress);
                this.frameCache.put(this.currentTick, this.currentFrame);
            }

            // With duration 20, the 20th call reaches linearProgress 1.0, returns the last frame
            // and frees the cache.
            if (linearProgress >= 1.0f) {
                this.completed = true;
                // Clear cache after completion to free memory
                this.frameCache.clear();
            }

            return this.currentFrame;
        } catch (Exception e) {
            LOGGER.error("Error generating transition frame", e);
            // On error the animation ends early, and callers get the new skin instead of a broken
            // frame.
            this.completed = true;
            this.frameCache.clear();
            return this.newSkinData; // Fallback to new skin
        }
    }

    /**
     * Easing function for smooth animation
     */
    private float easeInOutQuad(float t) {
        // Quadratic ease in and out: t=0.25 gives 0.125, t=0.5 gives 0.5, t=0.75 gives
        // 1-0.5²/2=0.875, and t=1 gives 1.
        return t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
    }

    /**
     * Generate a frame with pre-decoded images (used by pre-generation)
     */
    private byte[] generateFrameWithImages(class_1011 oldImage, class_1011 newImage, float progress) throws IOException {
        // The output takes the new skin's size, so the new image is read at 1:1 and only the old
        // one is rescaled.
        try (class_1011 resultImage = new class_1011(newImage.method_4307(), newImage.method_4323(), true)) {
            // Generate transition based on style
            switch (this.style) {
                case FADE:
                    this.generateFadeFrame(oldImage, newImage, resultImage, progress);
                    break;
                case PIXEL_DISSOLVE:
                    this.generatePixelDissolveFrame(oldImage, newImage, resultImage, progress);
                    break;
                case WAVE:
                    this.generateWaveFrame(oldImage, newImage, resultImage, progress);
                    break;
                case RADIAL:
                    this.generateRadialFrame(oldImage, newImage, resultImage, progress);
                    break;
                case GLITCH:
                    this.generateGlitchFrame(oldImage, newImage, resultImage, progress);
                    break;
                default:
                    this.generateFadeFrame(oldImage, newImage, resultImage, progress);
                    break;
            }

            return this.imageToBytes(resultImage);
        }
    }

    /**
     * Generate a frame of the transition
     */
    private byte[] generateFrame(float progress) throws IOException {
        // Decode both images
        try (class_1011 oldImage = class_1011.method_4309(new ByteArrayInputStream(this.oldSkinData));
             class_1011 newImage = class_1011.method_4309(new ByteArrayInputStream(this.newSkinData));
             class_1011 resultImage = new class_1011(newImage.method_4307(), newImage.method_4323(), true)) {

            // Generate transition based on style
            switch (this.style) {
                // This dispatch matches generateFrameWithImages, but both skins are decoded on
                // every call, which makes it the slower path used only on a cache miss.
                case FADE:
                    this.generateFadeFrame(oldImage, newImage, resultImage, progress);
                    break;
                case PIXEL_DISSOLVE:
                    this.generatePixelDissolveFrame(oldImage, newImage, resultImage, progress);
                    break;
                case WAVE:
                    this.generateWaveFrame(oldImage, newImage, resultImage, progress);
                    break;
                case RADIAL:
                    this.generateRadialFrame(oldImage, newImage, resultImage, progress);
                    break;
                case GLITCH:
                    this.generateGlitchFrame(oldImage, newImage, resultImage, progress);
                    break;
                default:
                    this.generateFadeFrame(oldImage, newImage, resultImage, progress);
                    break;
            }

            // Convert to bytes
            return this.imageToBytes(resultImage);
        }
    }

    /**
     * Fade transition - smooth color blend
     */
    private void generateFadeFrame(class_1011 oldImage, class_1011 newImage, class_1011 result, float progress) {
        // Every output pixel is a linear blend of the two sources at the same progress.
        int width = result.method_4307();
        int height = result.method_4323();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Scale coordinates if images are different sizes
                int oldColor = this.getScaledPixel(oldImage, x, y, width, height);
                int newColor = this.getScaledPixel(newImage, x, y, width, height);

                // Blend colors
                int blended = this.blendColors(oldColor, newColor, progress);
                result.method_4305(x, y, blended);
            }
        }
    }

    /**
     * Pixel Dissolve transition - pixels randomly switch based on progress
     */
    private void generatePixelDissolveFrame(class_1011 oldImage, class_1011 newImage, class_1011 result, float progress) {
        int width = result.method_4307();
        int height = result.method_4323();
        // A fixed seed and a fixed x-then-y order give each pixel the same threshold in every
        // frame. A pixel therefore switches only once: with threshold 0.6 it shows the old skin
        // until progress exceeds 0.6, then the new one.
        Random random = new Random(42);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Random threshold per pixel
                float pixelThreshold = random.nextFloat();

                int color;
                // Strict comparison: at progress 0 every pixel shows the old skin, because
                // nextFloat is never below 0.
                if (progress > pixelThreshold) {
                    color = this.getScaledPixel(newImage, x, y, width, height);
                } else {
                    color = this.getScaledPixel(oldImage, x, y, width, height);
                }

                result.method_4305(x, y, color);
            }
        }
    }

    /**
     * Wave transition - wave moves across the skin
     */
    private void generateWaveFrame(class_1011 oldImage, class_1011 newImage, class_1011 result, float progress) {
        int width = result.method_4307();
        int height = result.method_4323();

        for (int y = 0; y < height; y++) {
            // Calculate wave offset for this row; it fades out with progress, so the last frame is the new skin
            float waveOffset = (float) Math.sin((y * 0.2f) + (this.currentTick * 0.3f)) * 0.1f * (1.0f - progress);
            // Lower rows get a larger delay: at progress 0.5, a row halfway down (normalizedY 0.5)
            // blends at 0.5-0.25=0.25 plus its wave offset.
            float normalizedY = (float) y / height;

            // Blend progress for this row
            float lineProgress = progress - (normalizedY * (1.0f - progress)) + waveOffset;
            // At progress 1 the delay and the wave term are both zero, so every row blends at
            // exactly 1.
            lineProgress = Math.max(0.0f, Math.min(1.0f, lineProgress));

            for (int x = 0; x < width; x++) {
                int oldColor = this.getScaledPixel(oldImage, x, y, width, height);
                int newColor = this.getScaledPixel(newImage, x, y, width, height);
                int blended = this.blendColors(oldColor, newColor, lineProgress);
                result.method_4305(x, y, blended);
            }
        }
    }

    /**
     * Radial transition - expands from center
     */
    private void generateRadialFrame(class_1011 oldImage, class_1011 newImage, class_1011 result, float progress) {
        int width = result.method_4307();
        int height = result.method_4323();
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        // Distance from the centre to a corner: for a 64x64 skin, centerX=centerY=32 and
        // maxDistance≈45.25, so normalizedDistance runs from 0 to 1.
        float maxDistance = (float) Math.sqrt(centerX * centerX + centerY * centerY);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = x - centerX;
                float dy = y - centerY;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                float normalizedDistance = distance / maxDistance;

                // The centre blends at plain progress, while a corner gets 2·progress−1 and stays
                // fully old until progress passes 0.5.
                float pixelProgress = progress - (normalizedDistance * (1.0f - progress));
                pixelProgress = Math.max(0.0f, Math.min(1.0f, pixelProgress));

                int oldColor = this.getScaledPixel(oldImage, x, y, width, height);
                int newColor = this.getScaledPixel(newImage, x, y, width, height);
                int blended = this.blendColors(oldColor, newColor, pixelProgress);
                result.method_4305(x, y, blended);
            }
        }
    }

    /**
     * Glitch transition - digital glitch effect
     */
    private void generateGlitchFrame(class_1011 oldImage, class_1011 newImage, class_1011 result, float progress) {
        int width = result.method_4307();
        int height = result.method_4323();
        // Seeded from currentTick, so rows, shifts and channel swaps vary from tick to tick.
        Random random = new Random(this.currentTick);

        // At progress 1 the intensity is 0, so no row is shifted or colour-swapped, and every row
        // uses the new skin (chance 1.2).
        float glitchIntensity = 1.0f - progress; // More glitch at start, less at end

        // A row is shifted with chance 0.3·intensity. The shift is nextInt(width/4)−width/8, which
        // for width 64 lies between −8 and 7.
        for (int y = 0; y < height; y++) {
            // Horizontal offset for this row
            int shift = random.nextFloat() < glitchIntensity * 0.3f ? random.nextInt(width / 4) - width / 8 : 0;

            // Randomly choose old or new for this row
            boolean useNew = random.nextFloat() < progress + 0.2f;

            for (int x = 0; x < width; x++) {
                // Adding width before the modulo keeps negative shifts in range: x=2 with shift −8
                // reads column 58.
                int sourceX = (x + shift + width) % width;

                int color;
                if (useNew) {
                    color = this.getScaledPixel(newImage, sourceX, y, width, height);
                } else {
                    color = this.getScaledPixel(oldImage, sourceX, y, width, height);
                }

                // Random color channel shift for glitch effect
                if (random.nextFloat() < glitchIntensity * 0.1f) {
                    // The swap puts red into the middle byte, the old blue into the next byte down
                    // and green into the low byte of the value written back.
                    int r = (color >> 0) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = (color >> 16) & 0xFF;
                    int a = (color >> 24) & 0xFF;

                    // Rotate color channels for glitch effect
                    color = (a << 24) | (r << 16) | (b << 8) | g;
                }

                result.method_4305(x, y, color);
            }
        }
    }

    /**
     * Get scaled pixel from image
     */
    private int getScaledPixel(class_1011 image, int x, int y, int targetWidth, int targetHeight) {
        // Nearest-neighbour scaling by integer division: a 32-pixel-high source sampled for a
        // 64-pixel-high target maps y=40 to 40*32/64=20.
        int srcX = x * image.method_4307() / targetWidth;
        int srcY = y * image.method_4323() / targetHeight;
        return image.method_4315(srcX, srcY);
    }

    /**
     * Blend two colors based on progress
     */
    private int blendColors(int color1, int color2, float progress) {
        // Early return for completed progress
        if (progress >= 0.995f) {
            // Casts truncate, so without this snap a red channel going from 0 to 200 would end at
            // 198 at progress 0.99, not exactly 200.
            return color2;
        }

        // The unpacking treats the lowest byte as red and the highest as alpha; the value is
        // packed back in the same order below.
        int r1 = (color1 >> 0) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = (color1 >> 16) & 0xFF;
        int a1 = (color1 >> 24) & 0xFF;

        int r2 = (color2 >> 0) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = (color2 >> 16) & 0xFF;
        int a2 = (color2 >> 24) & 0xFF;

        // Per-channel interpolation: red 0 to 200 at progress 0.5 gives 100.
        int r = (int) (r1 + (r2 - r1) * progress);
        int g = (int) (g1 + (g2 - g1) * progress);
        int b = (int) (b1 + (b2 - b1) * progress);
        int a = (int) (a1 + (a2 - a1) * progress);

        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Convert NativeImage to byte array
     */
    private byte[] imageToBytes(class_1011 image) throws IOException {
        // Convert to BufferedImage
        int width = image.method_4307();
        int height = image.method_4323();
        // BufferedImage wants alpha, red, green, blue from high byte to low, so each pixel is
        // reordered before setRGB.
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // Copy pixels from NativeImage to BufferedImage
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgba = image.method_4315(x, y);
                // NativeImage uses ABGR, BufferedImage uses ARGB
                int a = (rgba >> 24) & 0xFF;
                int b = (rgba >> 16) & 0xFF;
                int g = (rgba >> 8) & 0xFF;
                int r = (rgba >> 0) & 0xFF;
                // For example, a read value of 0x80FF0000 (alpha 0x80, blue 0xFF in this layout)
                // becomes 0x800000FF.
                int argb = (a << 24) | (r << 16) | (g << 8) | b;
                bufferedImage.setRGB(x, y, argb);
            }
        }

        // Encode to PNG
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the PNG bytes leave this method; the caller's image is closed by its own
        // try-with-resources.
        ImageIO.write(bufferedImage, "PNG", baos);
        return baos.toByteArray();
    }

    /**
     * Transition styles
     */
    public enum TransitionStyle {
        /**
         * Any style without its own case falls back to the fade blend in both switch statements.
         */
        FADE,           // Smooth color blend
        PIXEL_DISSOLVE, // Random pixels switch
        WAVE,           // Wave across skin
        RADIAL,         // Expand from center
        GLITCH          // Digital glitch effect
    }
}
