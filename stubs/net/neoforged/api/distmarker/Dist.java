// Stand-in for the server's class of this name (NeoForge is not served here): only what the mod uses.
package net.neoforged.api.distmarker;

/**
 * Lacks the isClient and isDedicatedServer methods of NeoForge's Dist.
 */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
