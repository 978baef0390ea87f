/*
 * Defines five payload types that each carry an opaque byte array and differ only in the
 * identifier passed to class_2960.method_60655. Each class pairs a static TYPE, built from that
 * identifier, with a static CODEC built by class_9139.method_56437 from an encoder lambda and a
 * decoder lambda. method_56479 returns TYPE, so every instance reports its own channel. Four types
 * use the namespace "skinchanger"; SubscribeChannelPayload uses "pekhuisyn". Arrays are stored and
 * returned by reference, so the caller and the payload share one array.
 */
package com.velradex.skinchanger.network;

import lombok.experimental.UtilityClass;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Raw-byte custom payloads for C2S/S2C exchange.
 */
@UtilityClass
public class RawBytePayloads {

    /**
     * Common accessor that lets code read the body of any of the five payloads without knowing
     * which channel it came from.
     */
    public interface RawBytes {
        byte[] bytes();
    }

    /**
     * Bound to "skinchanger"/"channel". The other four classes repeat this shape exactly, changing
     * only the identifier and the class they construct, so any change to the codec pattern has to
     * be repeated in all five.
     */
    public static final class SkinChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<SkinChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("skinchanger", "channel"));

        /**
         * The encoder writes the stored array as it is, and the decoder reads whatever the buffer
         * still holds. The body therefore carries no structure of its own, and its meaning is left
         * to whoever builds and parses the bytes.
         */
        public static final class_9139<class_9129, SkinChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> {
                            // Sizing the array to readableBytes() makes the decoder consume
                            // everything left in the buffer, so the payload ends where the buffer
                            // ends. For example, a 64-byte body gives a 64-byte array, and an
                            // empty body gives a zero-length array rather than null.
                            byte[] arr = new byte[buf.readableBytes()];
                            buf.method_52979(arr);
                            return new SkinChannelPayload(arr);
                        }
                );

        /**
         * Kept without copying, so if the array is changed after construction, the encoder later
         * writes the changed contents.
         */
        private final byte[] bytes;

        public SkinChannelPayload(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Same structure as SkinChannelPayload, bound to "skinchanger"/"library".
     */
    public static final class LibraryChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<LibraryChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("skinchanger", "library"));

        public static final class_9139<class_9129, LibraryChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> {
                            byte[] arr = new byte[buf.readableBytes()];
                            buf.method_52979(arr);
                            return new LibraryChannelPayload(arr);
                        }
                );

        private final byte[] bytes;

        public LibraryChannelPayload(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Same structure, bound to "skinchanger"/"visibility".
     */
    public static final class VisibilityChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<VisibilityChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("skinchanger", "visibility"));

        public static final class_9139<class_9129, VisibilityChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> {
                            byte[] arr = new byte[buf.readableBytes()];
                            buf.method_52979(arr);
                            return new VisibilityChannelPayload(arr);
                        }
                );

        private final byte[] bytes;

        public VisibilityChannelPayload(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Same structure, bound to "skinchanger"/"alpha".
     */
    public static final class AlphaChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<AlphaChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("skinchanger", "alpha"));

        public static final class_9139<class_9129, AlphaChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> {
                            byte[] arr = new byte[buf.readableBytes()];
                            buf.method_52979(arr);
                            return new AlphaChannelPayload(arr);
                        }
                );

        private final byte[] bytes;

        public AlphaChannelPayload(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries the subscription requests that SkinSubscriptionState assembles with
     * DataOutputStream. Unlike the other four, its identifier uses the "pekhuisyn" namespace.
     */
    public static final class SubscribeChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<SubscribeChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("pekhuisyn", "subscribe"));

        public static final class_9139<class_9129, SubscribeChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> {
                            // As in the other decoders, every remaining byte becomes the body, so
                            // the DataOutputStream layout written by the sender is passed along
                            // unchanged.
                            byte[] arr = new byte[buf.readableBytes()];
                            buf.method_52979(arr);
                            return new SubscribeChannelPayload(arr);
                        }
                );

        private final byte[] bytes;

        public SubscribeChannelPayload(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
