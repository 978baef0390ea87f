// Stand-in for Minecraft's ArmorFeatureRenderer: draws each armor piece of an entity; drawing one
// is recorded so the client can report whether armor was shown.
package net.minecraft;

public class class_970 {
    private boolean drawn;

    private void renderArmorPiece(class_4587 poseStack, class_4597 bufferSource, class_1309 entity, class_1304 slot,
                                  int light, class_572 model) {
        // Records a draw for every slot, even an empty one; the game draws only equipped armor.
        drawn = true;
    }

    public boolean render(class_1309 entity) {
        drawn = false;
        for (class_1304 slot : class_1304.values())
            renderArmorPiece(new class_4587(), new class_4597(), entity, slot, 0xF000F0, new class_572());
        return drawn;
    }
}
