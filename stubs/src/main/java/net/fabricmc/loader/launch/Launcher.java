// Stand-in for Fabric Loader's launcher: reads each fabric.mod.json on the class path, applies the
// mods' mixins with the Mixin library, loads the game and the mods through them, calls the "main" and
// "client" entrypoints and starts the client, which then takes typed lines until the end of input.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final List<String> MAIN_ENTRYPOINTS = new ArrayList<>();
    private static final List<String> CLIENT_ENTRYPOINTS = new ArrayList<>();
    private static boolean bootstrapped;

    private Launcher() {
    }

    /** Arguments: the game directory. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Launcher <game directory>");
            System.exit(2);
        }
        Consumer<String> client = launch(new File(args[0]), System.out, List.of());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            client.accept(line);
    }

    /**
     * Starts a fresh game, with classes of its own, in the game directory; what the client shows goes
     * to out. Returns what takes the client's typed lines.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Consumer<String> launch(File gameDir, PrintStream out, List<Path> resourceRoots) throws Exception {
        bootstrap();
        ClassLoader game = new GameClassLoader(Launcher.class.getClassLoader(), resourceRoots);
        Method start = game.loadClass("net.minecraft.client.main.Main")
                .getMethod("start", File.class, PrintStream.class, List.class, List.class);
        return (Consumer<String>) start.invoke(null, gameDir, out, MAIN_ENTRYPOINTS, CLIENT_ENTRYPOINTS);
    }

    private static void bootstrap() throws Exception {
        if (bootstrapped)
            return;
        MixinBootstrap.init();
        Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod;
            try (InputStream in = mods.nextElement().openStream()) {
                mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null) {
                addAll(entrypoints.get("main"), MAIN_ENTRYPOINTS);
                addAll(entrypoints.get("client"), CLIENT_ENTRYPOINTS);
            }
            // Only plain string entries work; Fabric also allows objects with config and
            // environment, and those throw here.
            if (mod.has("mixins"))
                for (JsonElement config : mod.getAsJsonArray("mixins"))
                    Mixins.addConfiguration(config.getAsString());
        }
        // Mixin applies its configurations only from the DEFAULT phase on, and offers no public way there.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        bootstrapped = true;
    }

    private static void addAll(JsonElement names, List<String> into) {
        // Only string entries work; Fabric also allows objects with adapter and value, and those
        // throw here.
        if (names != null)
            for (JsonElement name : names.getAsJsonArray())
                into.add(name.getAsString());
    }
}
