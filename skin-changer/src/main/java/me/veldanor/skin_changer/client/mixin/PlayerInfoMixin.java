/*
 * Substitutes a class_8685 built from ClientController overrides whenever the player info's
 * getSkin is called. The controller is asked for a skin location, a cape location and a skin type,
 * keyed by a PlayerModel. Any of these that is null falls back to the matching part of the default
 * class_8685 that class_1068.method_4648 derives from the profile UUID. The injection sits at the
 * getter's head, so it runs on every call before the normal lookup.
 */
package me.veldanor.skin_changer.client.mixin;

import java.util.UUID;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_640.class)
public class PlayerInfoMixin {
    /**
     * Replaces the vanilla result while the controller has an override for the player; setting a
     * return value at the head means the original lookup then never runs.
     */
    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void overrideSkin(CallbackInfoReturnable<class_8685> cir) {
        class_640 info = (class_640) (Object) this;
        // A profile without an id gets no override, since the default skin below is derived from
        // it.
        UUID uuid = info.method_2966().getId();
        if (uuid == null)
            return;

        PlayerModel playerModel = new PlayerModel(info.method_2966());
        ClientController controller = ClientController.GetInstance();

        class_2960 customSkin = controller.getLocationSkin(playerModel);
        class_2960 customCape = controller.getLocationCape(playerModel);
        String customType = controller.getSkinType(playerModel);

        // With no overrides the vanilla lookup runs, so skins fetched the normal way are kept.
        if (customSkin == null && customCape == null && customType == null) {
            return;
        }

        class_8685 defaultSkin = class_1068.method_4648(uuid);

        class_2960 texture = customSkin != null ? customSkin : defaultSkin.comp_1626();
        class_2960 cape = customCape != null ? customCape : defaultSkin.comp_1627();
        class_8685.class_7920 model = defaultSkin.comp_1629();

        if (customType != null) {
            // The type string is compared case-insensitively: "slim" or "SLIM" picks field_41122,
            // and every other non-null value, such as "default", picks field_41123.
            model = "slim".equalsIgnoreCase(customType)
                    ? class_8685.class_7920.field_41122
                    : class_8685.class_7920.field_41123;
        }

        cir.setReturnValue(new class_8685(
                texture,
                null,
                cape,
                defaultSkin.comp_1628(),
                model,
                true));
    }
}
