/* Stand-in for the host platform's transactions: requiresNew opens a transaction for this thread. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    /** The innermost open transaction of this thread, or null. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }
}
