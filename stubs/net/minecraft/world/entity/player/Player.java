// Stand-in for the game's class of this name (the game is not served here): only what the mod uses.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

/**
 * Concrete and built from a profile alone, unlike the game's abstract Player, which also needs a
 * level and a position.
 */
public class Player {
    private final GameProfile profile;

    public Player(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
