// Stand-in for Minecraft's NativeImage: pixels packed as ABGR, PNG read with javax.imageio, and
// uploaded to the texture that the stand-in GPU has bound.
package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * Decodes with javax.imageio instead of Minecraft's native STB decoding, so any format that an
     * installed ImageIO reader accepts is read. An IOException is thrown only when no reader
     * accepts the stream.
     */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null)
            throw new IOException("Could not read image");
        class_1011 result = new class_1011(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < result.height; y++)
            for (int x = 0; x < result.width; x++) {
                int argb = image.getRGB(x, y);
                result.method_4305(x, y, (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
            }
        return result;
    }

    public static class_1011 method_4324(ByteBuffer buffer) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return method_4309(new ByteArrayInputStream(bytes));
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_4315(int x, int y) {
        return pixels[index(x, y)];
    }

    public void method_4305(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    /** Uploads mip level 0 to the bound texture at (x, y). */
    public void method_4301(int level, int x, int y, boolean close) {
        // The level argument is not used, and the pixels always go into the one bound image,
        // whereas Minecraft's NativeImage uploads to the mip level it is given.
        class_1011 target = TextureUtil.boundImage();
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                target.method_4305(x + col, y + row, method_4315(col, row));
        if (close)
            close();
    }

    /** Writes the image as PNG. */
    public void writeTo(File file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int abgr = method_4315(x, y);
                image.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
            }
        ImageIO.write(image, "PNG", file);
    }

    /**
     * Only drops the pixel array, so a later read or write fails with NullPointerException.
     * Minecraft's NativeImage frees native memory instead and throws IllegalStateException for an
     * image that is no longer allocated.
     */
    @Override
    public void close() {
        pixels = null;
    }
}
