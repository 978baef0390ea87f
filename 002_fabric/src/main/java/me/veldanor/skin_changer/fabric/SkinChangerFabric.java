package me.veldanor.skin_changer.fabric;

import me.veldanor.skin_changer.SkinChanger;

import net.fabricmc.api.ModInitializer;

public final class SkinChangerFabric implements ModInitializer {
    SkinChanger instance;

    @Override
    public void onInitialize() {
        // Kept in a field so the SkinChanger instance stays referenced after initialization.
        this.instance = new SkinChanger();
    }
}
