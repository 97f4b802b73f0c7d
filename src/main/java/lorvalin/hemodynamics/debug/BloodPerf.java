/*
 * Accumulates total elapsed nanoseconds and a call count for five static sections; a caller
 * captures System.nanoTime() before the measured work and passes it to end() afterward.
 */
package lorvalin.hemodynamics.debug;

/** Profiling accumulators for tick and render sections. */
public final class BloodPerf {
    public static final Section SERVER_TICK = new Section();
    public static final Section CLIENT_TICK = new Section();
    public static final Section CLIENT_WORLD_RENDER = new Section();
    public static final Section CLIENT_BODY_RENDER = new Section();
    public static final Section CLIENT_ITEM_RENDER = new Section();

    private BloodPerf() {
    }

    public static final class Section {
        private volatile long nanos;
        private volatile long calls;

        /**
         * Adds the time since start to the total and counts one call; a start taken 2,000,000 ns
         * earlier adds 2,000,000.
         */
        public void end(long start) {
            this.nanos += System.nanoTime() - start;
            this.calls++;
        }

        public long nanos() {
            return this.nanos;
        }

        public long calls() {
            return this.calls;
        }
    }
}
