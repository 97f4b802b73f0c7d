package net.minecraft;

import java.util.List;

/**
 * Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's view of a world of
 * the integrated server in the same process. It keeps its own chunks, kept up to date by the
 * server's block changes, and sees the server world's entities, block entities, time and weather.
 */
public class class_638 extends class_1937 implements class_1920 {
    private final class_3218 server;
    private final class_2802 chunkManager = new class_2802() {};

    public class_638(class_3218 server) {
        this.server = server;
        for (class_2818 chunk : server.loadedChunks()) {
            chunk.changedBlocks().forEach((pos, state) -> getWorldChunk(class_2338.fromLong(pos)).method_12010(class_2338.fromLong(pos), state, false));
        }
        server.blockListener = (pos, state) -> setBlockState(pos, state);
    }

    public class_3218 getServerWorld() { return server; }

    @Override public boolean method_8608() { return true; }

    @Override public long method_8510() { return server.method_8510(); }

    @Override public boolean method_8419() { return server.method_8419(); }

    /**
     * Entities are the server world's own list, unlike Minecraft, whose client world keeps its own
     * copies kept in step by packets.
     */
    @Override public List<class_1297> entities() { return server.entities(); }

    @Override public class_2586 method_8321(class_2338 pos) { return server.method_8321(pos); }

    @Override public class_2802 method_8398() { return chunkManager; }

    @Override public String toString() { return "ClientLevel[" + server.getRegistryKey().getValue() + "]"; }
}
