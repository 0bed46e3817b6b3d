package ashy.earl.common.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener list that may be changed while it is iterated: each for-each walks a snapshot, so a
 * listener can add or remove listeners from its callback.
 */
public class ModifyList<T> extends CopyOnWriteArrayList<T> {
}
