package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.fabricmc.loader.launch.Launcher;

import skinstorage.SkinStorageServer;

/**
 * A fresh game started as the launcher starts it, with the mod's mixins applied, fed typed lines.
 * Skin downloads go to the stand-in skin storage on 127.0.0.1, through the storage setting.
 */
final class Game {
    static final String ALEX = "11111111-2222-3333-4444-555555555555";
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    /** Served as http://127.0.0.1:port/...; skins go under SKIN/STORAGE/. */
    static final Path STORAGE;

    static {
        try {
            STORAGE = Files.createTempDirectory("storage");
            Files.createDirectories(STORAGE.resolve("SKIN/STORAGE"));
            // Port 0 lets the system pick a free port, and the port actually used is read back
            // from the bound address.
            int port = SkinStorageServer.start(STORAGE, 0).getAddress().getPort();
            // Set in the static initializer before any game launches, so downloads in every test
            // reach this server.
            System.setProperty("skinchanger.storageUrl", "http://127.0.0.1:" + port + "/SKIN/STORAGE/");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Consumer<String> client;
    /**
     * How much of the output has already been returned, so each send returns only the new text.
     */
    private int read;

    Game(Path dir, Path... resourceRoots) throws Exception {
        this.dir = dir;
        this.client = Launcher.launch(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8), List.of(resourceRoots));
    }

    /** Joins as Steve, with Alex loaded 3 blocks away. */
    static Game withAlex(Path dir) throws Exception {
        Game game = new Game(dir);
        game.send("join Steve", "player Alex " + ALEX + " 3 0 0");
        return game;
    }

    /** Feeds the lines; returns what the client printed meanwhile. */
    String send(String... lines) {
        for (String line : lines)
            client.accept(line);
        String all = output.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    String packet(String channel, String json) {
        return send("packet skinchanger:" + channel + " " + json);
    }

    /** A skin packet for Alex. */
    String skin(String skin, long version, String more) {
        return packet("channel", "{\"uuid\":\"" + ALEX + "\",\"name\":\"Alex\",\"skin\":\"" + skin + "\",\"version\":" + version + more + "}");
    }

    /** The pixels the player is drawn with, or null when the texture has none. */
    BufferedImage shown(String name) throws IOException {
        File file = dir.resolve("shown.png").toFile();
        // Deleted first, so a render that writes nothing reads as null instead of returning the
        // previous frame.
        file.delete();
        send("render " + name + " " + file);
        return file.exists() ? ImageIO.read(file) : null;
    }

    /** Ticks until what the player is drawn with passes the test; fails after 200 ticks. */
    BufferedImage tickUntilShown(String name, Predicate<BufferedImage> test) throws IOException {
        // The check runs before each tick, so an image that already matches returns without
        // ticking.
        for (int i = 0; i < 200; i++) {
            BufferedImage image = shown(name);
            if (image != null && test.test(image))
                return image;
            send("tick");
        }
        throw new AssertionError("never shown as expected");
    }

    /** Calls a public method of the game's own copy of a mod class (on its getInstance() if not static). */
    Object call(String className, String method, Object... args) throws Exception {
        // Loaded through the game's class loader, because the test's own copy of the class would
        // be a separate class with separate state.
        Class<?> type = Class.forName(className, true, client.getClass().getClassLoader());
        // The first public method with a matching name and argument count is used; argument types
        // are not compared.
        for (Method candidate : type.getMethods())
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length)
                return candidate.invoke(Modifier.isStatic(candidate.getModifiers()) ? null
                        : type.getMethod("getInstance").invoke(null), args);
        throw new NoSuchMethodException(method);
    }

    Class<?> gameClass(String name) throws ClassNotFoundException {
        // Passing false defers static initialization until the class is first used.
        return Class.forName(name, false, client.getClass().getClassLoader());
    }

    /** A PNG of one colour. */
    static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", bytes);
        return bytes.toByteArray();
    }

    static Path write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    /** Serves a one-colour skin at the storage path and returns its URL. */
    static String serve(String path, int argb) throws IOException {
        write(STORAGE.resolve(path), png(64, 64, argb));
        // Removing the storage prefix leaves the server root, and the given path is appended to
        // that.
        return System.getProperty("skinchanger.storageUrl").replace("SKIN/STORAGE/", "") + path;
    }

    static boolean all(BufferedImage image, int argb) {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) != argb)
                    return false;
        return true;
    }

    static Predicate<BufferedImage> allOf(int argb) {
        return image -> all(image, argb);
    }
}
