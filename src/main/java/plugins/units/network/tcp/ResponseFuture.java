package plugins.units.network.tcp;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future to wait for a response. Uses a blocking queue to wait with a timeout.
 *
 * @param <T> The expected message to receive
 */
public class ResponseFuture<T> implements Future<T> {

  /** Just to track state */
  private enum State {
    WAITING,
    DONE
  }

  private volatile State state = State.WAITING;

  /**
   * Capacity one: holds at most a single response.
   */
  ArrayBlockingQueue<T> blockingResponse = new ArrayBlockingQueue<T>(1);

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return state == State.DONE;
  }

  /**
   * Blocks until a response arrives and puts it back so later callers see the same value.
   */
  @Override
  public T get() throws InterruptedException, ExecutionException {
    final T response = blockingResponse.take();
    blockingResponse.put(response);
    return response;
  }

  @Override
  public T get(final long timeout, final TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {

    final T responseAfterWait = blockingResponse.poll(timeout, unit);

    // Null from poll means the timeout elapsed.
    if (responseAfterWait == null) {
      throw new TimeoutException();
    }

    // Like get(), the response is put back so later callers see the same value.
    blockingResponse.put(responseAfterWait);
    return responseAfterWait;
  }

  @Override
  public boolean isSuccess() {
    return state == State.DONE;
  }

  @Override
  public boolean isCancellable() {

    return false;
  }

  @Override
  public Throwable cause() {
    return null;
  }

  @Override
  public Future<T> addListener(GenericFutureListener<? extends Future<? super T>> listener) {

    // Listener, sync and await methods do nothing and return null or false; callers must use get
    // or getNow.
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Future<T> addListeners(GenericFutureListener<? extends Future<? super T>>... listeners) {

    return null;
  }

  @Override
  public Future<T> removeListener(GenericFutureListener<? extends Future<? super T>> listener) {

    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Future<T> removeListeners(GenericFutureListener<? extends Future<? super T>>... listeners) {

    return null;
  }

  @Override
  public Future<T> sync() throws InterruptedException {

    return null;
  }

  @Override
  public Future<T> syncUninterruptibly() {

    return null;
  }

  @Override
  public Future<T> await() throws InterruptedException {

    return null;
  }

  @Override
  public Future<T> awaitUninterruptibly() {

    return null;
  }

  @Override
  public boolean await(long timeout, TimeUnit unit) throws InterruptedException {

    return false;
  }

  @Override
  public boolean await(long timeoutMillis) throws InterruptedException {
    return false;
  }

  @Override
  public boolean awaitUninterruptibly(long timeout, TimeUnit unit) {
    return false;
  }

  @Override
  public boolean awaitUninterruptibly(long timeoutMillis) {
    return false;
  }

  @Override
  public T getNow() {
    // Returns null when no response has been set; the response stays for later callers.
    return blockingResponse.peek();
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  /**
   * Put the message inside the blocking queue
   *
   * @param msg The message to store
   * @throws InterruptedException if interrupted while waiting to store the message
   */
  public void set(final T msg) throws InterruptedException {
    // Only the first message is stored; later ones are dropped.
    if (state == State.DONE) {
      return;
    }

    blockingResponse.put(msg);
    // The state changes only after the message is in the queue.
    state = State.DONE;
  }
}
