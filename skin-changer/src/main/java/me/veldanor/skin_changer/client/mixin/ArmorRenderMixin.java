/*
 * Cancels the armor-piece render of class_970 at its head whenever a lookup at runtime reports the
 * entity's PlayerModel as transparent. Only class_742 entities are checked. The PlayerModel is
 * built from the result of method_7334 and passed to a static isPlayerTransparent method found by
 * class name. Any reflection failure is swallowed, so the armor still renders.
 */
package me.veldanor.skin_changer.client.mixin;

import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin для отмены рендера брони когда игрок прозрачен.
 */
@Mixin(class_970.class)
public class ArmorRenderMixin {

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void cancelArmorForTransparent(
            class_4587 poseStack,
            class_4597 bufferSource,
            class_1309 entity,
            class_1304 slot,
            int light,
            class_572 model,
            CallbackInfo ci) {
        
        if (!(entity instanceof class_742)) {
            return;
        }

        class_742 player = (class_742) entity;
        PlayerModel playerModel = new PlayerModel(player.method_7334());

        try {
            Class<?> helperClass = Class.forName("com.velradex.skinchanger.utils.PlayerVisibilityHelper");
            // invoke gets null as its target because the method is called as a static one; a null
            // result counts as not transparent.
            Boolean isTransparent = (Boolean) helperClass.getMethod("isPlayerTransparent", PlayerModel.class)
                    .invoke(null, playerModel);

            if (isTransparent != null && isTransparent) {
                ci.cancel();
            }
        } catch (Exception e) {
            // Silent fail
        }
    }
}
