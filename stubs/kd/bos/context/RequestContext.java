/* Stand-in for the host platform's request context: the current user comes from the setting user.id. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return Long.getLong("user.id", 0L);
    }
}
