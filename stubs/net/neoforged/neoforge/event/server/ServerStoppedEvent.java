// Stand-in for the server's class of this name (NeoForge is not served here): only what the mod uses.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/**
 * Carries no server, unlike NeoForge's, which is built from a MinecraftServer.
 */
public class ServerStoppedEvent extends Event {
}
