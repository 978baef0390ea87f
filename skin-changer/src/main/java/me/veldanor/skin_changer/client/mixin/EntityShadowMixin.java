/*
 * Suppresses the static shadow render of class_898 for class_742 entities whose PlayerModel either
 * has an alpha value or is in an active visibility transition. Both managers are singletons
 * reached by reflection through getInstance and are queried in that order. The first positive
 * answer cancels the shadow. A missing class or method, or any thrown exception, is swallowed, so
 * the shadow draws normally.
 */
package me.veldanor.skin_changer.client.mixin;

import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_1297;
import net.minecraft.class_4538;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin для отмены рендера тени когда игрок невидим или исчезает.
 * 
 * renderShadow - статический метод класса EntityRenderDispatcher,
 * который рендерит тень под сущностью.
 */
@Mixin(class_898.class)
public class EntityShadowMixin {

    /**
     * The handler has to be static to match the static target method, and the injection is
     * cancellable so that ci.cancel skips the shadow entirely.
     */
    @Inject(method = "renderShadow", at = @At("HEAD"), cancellable = true)
    private static void cancelShadowForInvisible(
            class_4587 poseStack,
            class_4597 bufferSource,
            class_1297 entity,
            float weight,
            float partialTick,
            class_4538 levelReader,
            float radius,
            CallbackInfo ci) {
        
        if (!(entity instanceof class_742)) {
            return;
        }

        class_742 player = (class_742) entity;
        PlayerModel playerModel = new PlayerModel(player.method_7334());

        try {
            // Проверяем наличие alpha у игрока - отключаем тень
            Class<?> alphaManagerClass = Class.forName("com.velradex.skinchanger.alpha.PlayerAlphaManager");
            Object alphaManager = alphaManagerClass.getMethod("getInstance").invoke(null);
            Boolean hasAlpha = (Boolean) alphaManagerClass.getMethod("hasAlpha", PlayerModel.class)
                    .invoke(alphaManager, playerModel);

            if (hasAlpha != null && hasAlpha) {
                ci.cancel();
                // Returning here skips the second reflective lookup, since the shadow is already
                // cancelled.
                return;
            }

            // Проверяем активный переход видимости
            Class<?> visManagerClass = Class.forName("com.velradex.skinchanger.animation.PlayerVisibilityManager");
            Object visManager = visManagerClass.getMethod("getInstance").invoke(null);
            // A null Boolean from either query is treated as false, so only an explicit true
            // cancels.
            Boolean hasTransition = (Boolean) visManagerClass.getMethod("hasActiveTransition", PlayerModel.class)
                    .invoke(visManager, playerModel);

            if (hasTransition != null && hasTransition) {
                ci.cancel();
            }
        } catch (Exception e) {
            // Silent fail
        }
    }
}
