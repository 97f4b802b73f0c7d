package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client's world, player,
 * options, renderer parts and open screen, and the tasks queued for its thread.
 */
public class class_310 implements Executor {
    private static class_310 instance;

    /** The world the client shows, null when not in one. */
    @Nullable public class_638 field_1687;
    /** The client's player, null when not in a world. */
    @Nullable public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_757 field_1773 = new class_757();
    private final class_1060 textureManager = new class_1060();
    private final class_776 blockRenderManager = new class_776();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_5599 entityModelLoader = new class_5599();
    private final class_898 entityRenderDispatcher = new class_898(entityModelLoader);
    private final class_276 framebuffer = new class_276();
    private final class_3300 resourceManager = new class_3300();
    private final class_1041 window = new class_1041(1708, 960);
    private final class_9779 tickCounter = new class_9779();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    @Nullable private class_437 screen;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Queues the task for the client thread; it runs at the start of the next client tick. */
    @Override
    public synchronized void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, oldest first. */
    public void runTasks() {
        for (Runnable task; (task = poll()) != null; ) task.run();
    }

    private synchronized Runnable poll() { return tasks.poll(); }

    /**
     * Never paused here, unlike Minecraft while an integrated game is paused.
     */
    public boolean method_1493() { return false; }

    public class_1060 method_1531() { return textureManager; }

    public class_776 method_1541() { return blockRenderManager; }

    public class_4599 method_22940() { return bufferBuilders; }

    public class_5599 method_31974() { return entityModelLoader; }

    public class_898 method_1561() { return entityRenderDispatcher; }

    public class_276 method_1522() { return framebuffer; }

    public class_3300 method_1478() { return resourceManager; }

    public class_1041 method_22683() { return window; }

    public class_9779 method_60646() { return tickCounter; }

    @Nullable public class_437 getScreen() { return screen; }

    /** Opens the screen (laid out at the window's GUI size), or closes the open one with null. */
    public void method_1507(@Nullable class_437 screen) {
        // The previous screen is dropped without the removed call Minecraft makes on it.
        this.screen = screen;
        if (screen != null) screen.method_25423(this, window.getScaledWidth(), window.getScaledHeight());
    }
}
