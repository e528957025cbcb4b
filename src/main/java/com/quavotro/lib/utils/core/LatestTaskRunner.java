/*
 * Runs submitted work one task at a time on a single background thread and passes the result or
 * exception to the delivery executor. Each submit bumps a shared version and drops queued tasks.
 * The version is checked again before running, after running, and just before the callback, so a
 * callback runs only while its task is still the newest, and none runs after close.
 */
package com.quavotro.lib.utils.core;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes the latest submitted background task and ignores stale results.
 */
public final class LatestTaskRunner<T> {

  public interface Callback<T> {

    void onResult(T result, Exception error);
  }


  private final Executor delivery;
  private final ThreadPoolExecutor worker;
  private volatile boolean closed;
  private volatile long version;


  public LatestTaskRunner(Executor delivery) {
    worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    this.delivery = delivery;
  }

  public void close() {
    closed = true;
    invalidate();
    worker.shutdown();
  }

  public void invalidate() {
    version++;
    worker.getQueue().clear();
  }

  public void submit(Callable<T> work, Callback<T> callback) {
    if (closed) {
      return;
    }

    invalidate();
    // Captured after the bump so this task can tell whether a later submit or invalidate has
    // replaced it.
    long submittedVersion = version;
    worker.execute(() -> {
      if (closed || submittedVersion != version) {
        return;
      }

      T result = null;
      Exception error = null;
      try {
        result = work.call();
      } catch (Exception failure) {
        error = failure;
      }

      if (!closed && submittedVersion == version) {
        T workResult = result;
        Exception workError = error;
        delivery.execute(() -> {
          if (!closed && submittedVersion == version) {
            callback.onResult(workResult, workError);
          }
        });
      }
    });
  }
}
