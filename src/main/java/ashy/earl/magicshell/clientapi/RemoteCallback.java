/*
 * Interface only: destroy() stops delivery, and setupAgain() must come before the same object is
 * handed out again.
 */
package ashy.earl.magicshell.clientapi;

/**
 * A client-side callback whose binder is handed to a module. destroy() detaches it so late binder
 * calls are dropped; setupAgain() attaches it again before it is handed out once more.
 */
public interface RemoteCallback {
    void destroy();

    void setupAgain();
}
