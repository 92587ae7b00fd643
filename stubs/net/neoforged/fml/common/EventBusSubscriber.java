// Stand-in for the server's class of this name (NeoForge is not served here): only what the mod uses.
package net.neoforged.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class whose static @SubscribeEvent methods the loader registers on NeoForge.EVENT_BUS. */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    /**
     * Required here, whereas NeoForge gives modid an empty-string default.
     */
    String modid();
}
