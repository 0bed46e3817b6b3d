package ashy.earl.common.closure;

import ashy.earl.common.task.Task;

/**
 * Base of every Closure, so a closure can be posted to a MessageLoop as a Task.
 */
public abstract class ClosureTask extends Task {
}
