// Stand-in for the game's server (the game and NeoForge are not served here). It loads one mod the
// way the loader does and posts the server and player events on NeoForge.EVENT_BUS from console
// lines: "join NAME", "quit NAME", "stop" (end of input stops too).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Concrete with a no-argument constructor, unlike the game's abstract MinecraftServer, which is
 * built with its world and services.
 */
public class MinecraftServer {

    /** args[0]: the mod's @Mod class. */
    public static void main(String[] args) throws Exception {
        Class<?> mod = Class.forName(args[0]);
        mod.getConstructor().newInstance();
        // Registers only the mod class itself, whereas NeoForge's loader scans the mod for every
        // EventBusSubscriber class.
        if (mod.isAnnotationPresent(EventBusSubscriber.class)) {
            NeoForge.EVENT_BUS.register(mod);
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(new MinecraftServer()));

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 2) continue;
            Player player = new Player(new GameProfile(words[1]));
            if (words[0].equals("join")) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            if (words[0].equals("quit")) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}
