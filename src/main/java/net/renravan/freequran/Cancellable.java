package net.renravan.freequran;

/**
 * A fetch the screen can stop. AsyncTask's own cancel method satisfies it, so a task only has to
 * name the interface.
 */
public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
