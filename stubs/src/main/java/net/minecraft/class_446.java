package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's VideoOptionsScreen (intermediary class_446): Video Settings. */
public class class_446 extends class_4667 {
    public class_446(@Nullable class_437 parent, class_310 client, class_315 gameOptions) {
        super(parent, gameOptions, class_2561.method_43471("options.videoTitle"));
    }

    /** addOptions: vanilla's own video options are not stood in, so the list holds what mods add. */
    @Override
    protected void method_60325() {
    }
}
