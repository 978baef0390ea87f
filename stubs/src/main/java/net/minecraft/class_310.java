// Stand-in for Minecraft's client (MinecraftClient): the singleton the mod reaches for its player,
// world, run directory, texture and resource managers, and the executor of client-thread tasks.
package net.minecraft;

import java.io.File;
import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public final File field_1697;
    /** Where the client shows what a player would see: chat lines, sent packets, rendering. */
    public final PrintStream out;
    private final class_1060 textureManager = new class_1060();
    private final class_3300 resourceManager = new class_3300();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(File runDirectory, PrintStream out) {
        this.field_1697 = runDirectory;
        this.out = out;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    /** Queues the task; it runs on the client thread at the next tick. */
    @Override
    public void execute(Runnable task) {
        // This stub always queues the task, even on the client thread, where the game runs it at
        // once unless it is already running tasks.
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; )
            task.run();
    }
}
