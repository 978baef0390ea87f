// Stand-in for Minecraft's RegistryByteBuf: a growable byte buffer with reader and writer indexes.
package net.minecraft;

import java.util.Arrays;

public class class_9129 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public class_9129(byte[] contents) {
        this.data = contents.clone();
        this.writerIndex = contents.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public void method_52983(byte[] bytes) {
        if (writerIndex + bytes.length > data.length)
            data = Arrays.copyOf(data, writerIndex + bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
    }

    public void method_52979(byte[] target) {
        if (target.length > readableBytes())
            throw new IndexOutOfBoundsException("Reading " + target.length + " of " + readableBytes() + " bytes");
        System.arraycopy(data, readerIndex, target, 0, target.length);
        readerIndex += target.length;
    }

    public byte[] written() {
        return Arrays.copyOf(data, writerIndex);
    }
}
