/* Stand-in for the host platform's thread pools: the task runs at once on the calling thread; what it throws is logged. */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static void executeOnce(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task {} failed", name, e);
        }
    }
}
