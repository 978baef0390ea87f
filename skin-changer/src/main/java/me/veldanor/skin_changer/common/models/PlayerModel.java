package me.veldanor.skin_changer.common.models;

import com.mojang.authlib.GameProfile;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A player as the managers key it: two models with the same id are the same player, whatever name
 * they carry.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class PlayerModel {
    private final String name;
    @EqualsAndHashCode.Include
    private final String id;

    public PlayerModel(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * The id is the profile's UUID as text.
     */
    public PlayerModel(GameProfile profile) {
        // A profile with a null id throws here, so only profiles that carry a UUID can be wrapped.
        this(profile.getName(), profile.getId().toString());
    }
}
