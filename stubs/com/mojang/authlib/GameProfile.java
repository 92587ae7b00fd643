// Stand-in for the game's class of this name (the game is not served here): only what the mod uses.
package com.mojang.authlib;

public class GameProfile {
    private final String name;

    /**
     * Takes only a name, unlike authlib's GameProfile, whose constructor also takes a UUID.
     */
    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
