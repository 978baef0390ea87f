// Stand-in for blaze3d's RenderSystem: the render thread is the client thread, and calls recorded
// from other threads run at the next frame.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RenderSystem {
    private static final Queue<Runnable> RECORDED = new ConcurrentLinkedQueue<>();
    private static Thread renderThread;

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThreadOrInit() {
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(Runnable call) {
        RECORDED.add(call);
    }

    public static void replayQueue() {
        for (Runnable call; (call = RECORDED.poll()) != null; )
            call.run();
    }
}
