// Stand-in for the server's class of this name (NeoForge is not served here): only what the mod uses.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Has only CONFIGDIR, whereas NeoForge's FMLPaths also has GAMEDIR, MODSDIR and others.
 */
public enum FMLPaths {
    /** The config folder in the server's working folder. */
    CONFIGDIR;

    public Path get() {
        return Path.of("config").toAbsolutePath();
    }
}
