/*
 * Accepts bytes as a skin image only if they start with the eight-byte PNG signature and ImageIO
 * can also decode them into an image.
 */
package me.veldanor.skin_changer.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class ImageUtils {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private ImageUtils() {
    }

    /**
     * @return true unless the bytes are a PNG image
     */
    public static boolean isNotValidData(byte[] data) {
        // Checking the signature first rejects null, short and non-PNG input without decoding,
        // since ImageIO alone would also accept other formats it can read.
        if (data == null || data.length < PNG_SIGNATURE.length
                || !Arrays.equals(data, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length))
            return true;
        try {
            // ImageIO.read returns null when no reader recognises the data and throws for corrupt
            // data, and both cases count as invalid.
            return ImageIO.read(new ByteArrayInputStream(data)) == null;
        } catch (IOException e) {
            return true;
        }
    }
}
