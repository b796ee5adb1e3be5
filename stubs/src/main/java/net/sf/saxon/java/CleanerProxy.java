// Stand-in for the engine's cleaner proxy: runs a cleanup action when asked (or when its owner goes).
package net.sf.saxon.java;

public class CleanerProxy {

    public static class CleanableProxy {
        private final Runnable action;
        private boolean done;

        public CleanableProxy(Runnable action) {
            this.action = action;
        }

        public synchronized void clean() {
            if (!done) {
                done = true;
                action.run();
            }
        }
    }
}
