// Stand-in for Minecraft's EntityRenderDispatcher: draws an entity's shadow; drawing it is recorded so
// the client can report whether the shadow was shown.
package net.minecraft;

public class class_898 {
    private static boolean shadowDrawn;

    private static void renderShadow(class_4587 poseStack, class_4597 bufferSource, class_1297 entity, float weight,
                                     float partialTick, class_4538 levelReader, float radius) {
        // Nothing is drawn in this stub, unlike the game; only the call is recorded.
        shadowDrawn = true;
    }

    public static boolean renderShadowOf(class_1297 entity, class_4538 world) {
        shadowDrawn = false;
        renderShadow(new class_4587(), new class_4597(), entity, 1.0f, 0.0f, world, 0.5f);
        return shadowDrawn;
    }
}
