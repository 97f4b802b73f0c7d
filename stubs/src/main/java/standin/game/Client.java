package standin.game;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_9129;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

import org.joml.Matrix4f;

import standin.client.Frame;
import standin.client.SodiumPages;
import standin.loader.Loader;

/**
 * The stand-in game's client: an integrated server and a client in one process. The player's
 * payloads reach the client's receivers; each tick the server ticks, then the client (its queued
 * tasks and the tick event), then a frame is drawn through the world render stages.
 */
public final class Client {
    private static boolean initialized;

    public final MinecraftServer server;
    public final class_310 client;
    public final class_3222 serverPlayer;
    private final class_2168 source;

    private Client(Path runDir, java.util.function.Consumer<String> output) {
        System.setProperty("standin.side", "client");
        System.setProperty("standin.run", runDir.toString());
        client = new class_310();
        initClient();
        server = Game.startServer(runDir);
        server.gameTick = this::tick;
        serverPlayer = server.addPlayer("Player", (id, buffer) ->
                NetworkManager.receiveOnClient(id, new class_9129(buffer.copy(), buffer.getRegistryManager())));
        source = new class_2168(server, server.getOverworld(), serverPlayer.method_19538(), serverPlayer, 4, output);
        followPlayer();
    }

    /** The loader's {@code client} entrypoints, once per process, after the {@code main} ones; then Sodium's pages. */
    private static synchronized void initClient() {
        if (initialized) return;
        initialized = true;
        Game.init();
        for (Object entrypoint : Loader.entrypoints("client")) ((ClientModInitializer) entrypoint).onInitializeClient();
        SodiumPages.load();
    }

    /** Starts the client and its integrated server over the run folder; the player joins the overworld. */
    public static Client start(Path runDir, java.util.function.Consumer<String> output) {
        return new Client(runDir, output);
    }

    public class_2168 source() { return source; }

    /** The client shows the world its player is in, the camera at the player's eyes from the start. */
    private void followPlayer() {
        if (client.field_1687 == null || client.field_1687.getServerWorld() != serverPlayer.method_51469()) {
            client.field_1687 = new class_638(serverPlayer.method_51469());
            client.field_1724 = new class_746(client.field_1687, serverPlayer);
            client.field_1773.method_19418().update(client.field_1724);
        }
    }

    /** One game tick: the server, then the client's tasks and tick event, then a frame. */
    public void tick() {
        server.tick();
        followPlayer();
        client.runTasks();
        ClientTickEvent.CLIENT_POST.invoker().tick(client);
        render();
    }

    /**
     * Draws a frame: the render stages in the order the game fires them, the entities (all but the
     * camera's own player) after BEFORE_ENTITIES, then the entity buffers are drawn; last the
     * player's hands in first person.
     */
    public void render() {
        Frame.begin();
        class_4184 camera = client.field_1773.method_19418();
        camera.update(client.field_1724);
        class_4587 matrices = new class_4587();
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new org.joml.Quaternionf()));
        class_638 world = client.field_1687;
        class_4604 frustum = new class_4604(camera.method_19326(), 256);
        class_9779 counter = client.method_60646();
        WorldRenderContext context = new WorldRenderContext() {
            @Override public class_4587 matrixStack() { return matrices; }
            @Override public Matrix4f positionMatrix() { return view; }
            @Override public class_9779 tickCounter() { return counter; }
            @Override public class_4184 camera() { return camera; }
            @Override public class_638 world() { return world; }
            @Override public class_4604 frustum() { return frustum; }
        };
        WorldRenderEvents.BEFORE_ENTITIES.invoker().beforeEntities(context);
        float tickDelta = counter.method_60637(true);
        for (class_1297 entity : world.entities()) {
            if (entity.method_5628() == client.field_1724.method_5628()) continue;
            class_243 at = entity.method_30950(tickDelta).method_1020(camera.method_19326());
            client.method_1561().method_3954(entity, at.field_1352, at.field_1351, at.field_1350, entity.getYaw(), tickDelta,
                    matrices, client.method_22940().method_23000(), class_761.method_23794(world, entity.method_24515()));
        }
        client.method_22940().method_23000().method_22993();
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        WorldRenderEvents.BEFORE_DEBUG_RENDER.invoker().beforeDebugRender(context);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context);
        client.method_22940().method_23000().method_22993();
        client.method_1561().method_43336().method_22976(tickDelta, new class_4587(), client.method_22940().method_23000(),
                client.field_1724, class_761.method_23794(world, client.field_1724.method_24515()));
    }

    /** The player leaves: the client's quit event, the world dropped, the server saved and stopped. */
    public void quit() {
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.invoker().quit(client.field_1724);
        client.field_1687 = null;
        client.field_1724 = null;
        client.runTasks();
        server.removePlayer(serverPlayer);
        server.stop();
    }
}
