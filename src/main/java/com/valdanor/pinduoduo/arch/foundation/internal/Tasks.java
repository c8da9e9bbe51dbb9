/*
 * Implements a one-shot result holder and its chained forms. BaseTask keeps the first value or
 * error passed to complete, releases callers blocked in get, and hands the result to success and
 * error callbacks, each on its own scheduler. Callbacks registered before completion wait in a
 * concurrent queue, and an atomic counter decides which thread drains that queue. ForwardingTask,
 * MapTask and ErrorResumeTask subscribe to an upstream BaseTask through addListeners and finish
 * themselves by calling complete from those callbacks. A scheduler equal to
 * Schedulers.getUpStream() is a marker that resolveExecutor replaces with the upstream's
 * scheduler.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import com.valdanor.pinduoduo.arch.foundation.scheduler.Schedulers;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable.Scheduler;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable.ValuableException;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Tasks {

    /**
     * State holds the shared placeholder until completion, the stored Result afterwards, and null
     * when canceled.
     */
    public static class BaseTask<T> extends Valuable<T> {

        /**
         * complete swaps the state out of the shared PLACEHOLDER by identity, so only the first
         * call takes effect.
         */
        private final AtomicReference<Result<T>> state = new AtomicReference<>(Result.placeholder());

        private final CountDownLatch latch = new CountDownLatch(1);

        private final Dispatcher2 dispatcher;

        /**
         * Create a task and run the callable in executor
         *
         * @param callable The callable, whose value will be delivered to listeners.
         * @param executor The executor to run callable
         * @param upstream Upstream Valuable
         */
        public BaseTask(final Callable<T> callable, final Scheduler executor,
                final Valuable<?> upstream) {
            // The dispatcher keeps the resolved scheduler, so the marker is replaced here by the
            // upstream's scheduler.
            dispatcher = new Dispatcher2(resolveExecutor(upstream, executor));

            // With a null callable nothing runs here, and the task is finished later by a subclass
            // calling complete.
            if (callable != null) {
                executor.execute2(() -> runCallable(callable));
            }
        }

        private void runCallable(final Callable<T> callable) {
            T value = null;
            Exception error = null;

            try {
                value = callable.call();
            } catch (Exception e) {
                error = e;
            }

            // inExecutor is true because this runs on the executor's thread, so listeners on the
            // same scheduler can be called inline.
            complete(value, error, true);
        }

        @Override
        public T get() {
            boolean interrupted = false;

            // Waits until completion even through interrupts. An interrupt is remembered and the
            // flag is restored after the wait.
            while (true) {
                try {
                    latch.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            Result<T> result = state.get();

            // A canceled state raises a "Canceled" ValuableException. A stored ValuableException
            // is rethrown as is, and any other error is wrapped in one.
            if (result == null) {
                throw new ValuableException("Canceled");
            }

            if (!result.isSuccess()) {
                if (result.error instanceof ValuableException) {
                    throw (ValuableException) result.error;
                } else {
                    throw new ValuableException(result.error);
                }
            }

            return result.value;
        }

        @Override
        public Valuable.Scheduler getScheduler() {
            return dispatcher.executor;
        }

        public boolean isCanceled() {
            return state.get() == null;
        }

        /**
         * A null consumer is skipped. A callback added after completion is delivered at once
         * instead of being queued.
         */
        Valuable<T> addListeners(final Consumer<? super T> onValue,
                                 final Scheduler onValueExecutor,
                                 final Consumer<? super Exception> onError,
                                 final Scheduler onErrorExecutor) {
            dispatcher.addListeners(onValue, onValueExecutor, onError, onErrorExecutor, state);
            return this;
        }

        void complete(final T value,
                      final Exception error,
                      final boolean inExecutor) {
            final Result<T> newResult = new Result<>(value, error);

            // Only the first completion wins, so for example an error arriving after a value is
            // dropped. The latch is released before dispatch, so get callers need not wait for the
            // callbacks.
            if (state.compareAndSet(Result.placeholder(), newResult)) {
                latch.countDown();
                dispatcher.drain(newResult, inExecutor);
            }
        }

        /**
         * Success means a null error, so a successful result may still carry a null value.
         */
        static class Result<T> {

            static final Result<?> PLACEHOLDER = new Result<>(null, new Exception("Placeholder!"));

            final T value;

            final Exception error;

            Result(final T value,
                   final Exception error) {
                this.value = value;
                this.error = error;
            }

            @SuppressWarnings("unchecked")
            static <T> Result<T> placeholder() {
                return (Result<T>) PLACEHOLDER;
            }

            boolean isSuccess() {
                return error == null;
            }

            public Object getValueOrError() {
                return error == null ? value : error;
            }
        }

        /**
         * pendingCount counts listeners offered to the queue and not yet subtracted by a drain
         * pass. The completing thread, or a thread that moves the count up from zero, drains the
         * queue until the count returns to zero.
         */
        class Dispatcher2 {

            /**
             * Starts at 1 to account for SENTINEL. Until complete drains the queue, every
             * enqueueOrRun sees a positive count and only enqueues.
             */
            final AtomicInteger pendingCount = new AtomicInteger(1);

            final ConcurrentLinkedQueue<Listener> listeners = new ConcurrentLinkedQueue<>();

            final Scheduler executor;

            Dispatcher2(final Scheduler executor) {
                this.executor = executor;
                listeners.offer(Listener.SENTINEL);
            }

            /**
             * For example, two listeners added before completion make the count 3 and the queue
             * [SENTINEL, A, B]. One pass polls three entries, adds -3 and reaches 0. If a listener
             * arrives during the pass, the count stays positive and the loop polls again.
             */
            void drain(Result<T> result, boolean inExecutor) {
                while (true) {
                    int dispatched = 0;
                    Listener l;
                    while ((l = listeners.poll()) != null) {
                        // Checked for each listener, so a cancel during dispatch makes every later
                        // listener see a canceled result.
                        if (isCanceled()) {
                            result = null;
                        }
                        l.notifyListener(result, executor, inExecutor);
                        dispatched--;
                    }

                    if (pendingCount.addAndGet(dispatched) == 0) {
                        break;
                    }
                }
            }

            void addListeners(Consumer<? super T> onValue, Scheduler onValueExecutor,
                              Consumer<? super Exception> onError, Scheduler onErrorExecutor,
                              AtomicReference<Result<T>> state) {
                if (onValue != null) {
                    new Listener(true, onValue, onValueExecutor)
                            .enqueueOrRun(listeners, pendingCount, executor, state);
                }

                if (onError != null) {
                    new Listener(false, onError, onErrorExecutor)
                            .enqueueOrRun(listeners, pendingCount, executor, state);
                }
            }
        }

        static class Listener {

            /**
             * It has no consumer, so notifyListener ignores it. It only backs the initial count of
             * 1.
             */
            static final Listener SENTINEL = new Listener(false, null, null);

            private final boolean isSuccessCallback;

            private final Consumer consumer;
            private final Valuable.Scheduler executor;

            Listener(boolean isSuccessCallback, Consumer consumer, Valuable.Scheduler executor) {
                this.isSuccessCallback = isSuccessCallback;
                this.consumer = consumer;
                this.executor = executor;
            }

            /**
             * Enqueue the listener if a dispatch is pending, otherwise notify it now
             *
             * @param queue             listeners' queue
             * @param pendingCount      pending count
             * @param dispatcherExecutor     default executor when new listener is in
             * @param state             result state
             */
            <T> void enqueueOrRun(final ConcurrentLinkedQueue<Listener> queue,
                                  final AtomicInteger pendingCount,
                                  final Valuable.Scheduler dispatcherExecutor,
                                  final AtomicReference<Result<T>> state) {
                // A previous value of 0 means no drain is running and the task has completed,
                // because the count only reaches zero after the completing drain.
                if (pendingCount.getAndIncrement() > 0) {
                    // Pending dispatch: enqueue to deliver later.
                    queue.offer(this);
                } else {
                    // With no pending dispatch, this caller queues itself and drains the queue,
                    // delivering the stored result to any listeners added meanwhile.
                    queue.offer(this);
                    // The drain runs with inExecutor false, so each callback is posted to a
                    // scheduler instead of running on the registering thread.
                    Result<T> result = state.get();

                    while (true) {
                        int dispatched = 0;
                        Listener l;
                        while ((l = queue.poll()) != null) {
                            l.notifyListener(result, dispatcherExecutor, false);
                            dispatched--;
                        }
                        if (pendingCount.addAndGet(dispatched) == 0) {
                            break;
                        }
                    }
                }
            }

            void notifyListener(Result<?> result,
                                final Valuable.Scheduler dispatcherExecutor,
                                final boolean inExecutor) {
                if (consumer == null) {
                    return;
                }
                if (executor == null) {
                    return;
                }
                // A null result stands for cancellation and reaches error callbacks as a
                // "Canceled" ValuableException.
                if (result == null) {
                    result = new Result<Void>(null,
                            new ValuableException("Canceled"));
                }
                // Success callbacks fire only for successful results and receive the value. Error
                // callbacks fire only for failed results and receive the exception.
                if (result.isSuccess() == isSuccessCallback) {
                    if (inExecutor) {
                        // This path runs on the completing scheduler. A listener with the marker
                        // or the same scheduler runs inline, and any other listener is posted to
                        // its own scheduler.
                        if (executor.equals(Schedulers.getUpStream()) || executor
                                .equals(dispatcherExecutor)) {
                            consumer.accept(result.getValueOrError());
                        } else {
                            final Result<?> finalResult = result;
                            executor.execute2(() -> dispatchToMainExecutor(finalResult));
                        }
                    } else {
                        // not on an executor thread yet: post to dispatcherExecutor or the listener's executor
                        if (executor == Schedulers.getUpStream()) {
                            // Off the executor thread, a marker listener is posted to the
                            // dispatcher's scheduler instead of running on the caller.
                            final Result<?> finalResult = result;
                            dispatcherExecutor.execute2(() -> dispatchToCallerExecutor(finalResult));
                        } else {
                            final Result<?> finalResult = result;
                            executor.execute2(() -> dispatchToExecutor(finalResult));
                        }
                    }
                }
            }

            private void dispatchToExecutor(Result result) {
                consumer.accept(result.getValueOrError());
            }

            private void dispatchToCallerExecutor(Result result) {
                consumer.accept(result.getValueOrError());
            }

            private void dispatchToMainExecutor(Result result) {
                consumer.accept(result.getValueOrError());
            }
        }

    }

    /**
     * Mirrors an upstream task's outcome. Both callbacks use the marker, so they follow the
     * upstream's scheduler.
     */
    public static class ForwardingTask<T> extends BaseTask<T> {

        public ForwardingTask(final Valuable<T> upstream) {
            super(null, upstream.getScheduler(), null);
            // The cast requires the upstream to be a BaseTask; any other Valuable raises
            // ClassCastException.
            BaseTask<T> base = (BaseTask<T>) upstream;
            base.addListeners(
                    this::onValue, Schedulers.getUpStream(),
                    this::onError, Schedulers.getUpStream()
            );
        }

        private void onError(final Exception error) {
            complete(null, error, true);
        }

        @SuppressWarnings("unchecked")
        private void onValue(final Object value) {
            complete((T) value, null, true);
        }
    }

    /**
     * Applies mapper to the upstream value on the given scheduler. An upstream error is forwarded
     * unchanged on the upstream's scheduler.
     */
    public static class MapTask<T, R> extends BaseTask<R> {

        private WeakReference<Valuable<T>> source;

        @SuppressWarnings("unchecked")
        public MapTask(final Valuable<T> upstream,
                       final Function<? super T, ? extends R> mapper,
                       final Scheduler executor) {
            super(null, executor, upstream);
            source = new WeakReference<>(upstream);
            BaseTask<T> base = (BaseTask<T>) upstream;
            base.addListeners(
                    o -> applyMapper(mapper, o), executor,
                    this::onError, Schedulers.getUpStream()
            );
        }

        /**
         * Completing with inExecutor false means this task's listeners are posted rather than run
         * inline.
         */
        private void onError(final Exception error) {
            complete(null, error, false);
        }

        @SuppressWarnings("unchecked")
        private void applyMapper(final Function mapper, final Object value) {
            // Skipped once canceled. An exception from the mapper becomes this task's error
            // instead of escaping into the upstream dispatch.
            if (isCanceled()) {
                return;
            }

            R result;
            try {
                result = (R) mapper.apply(value);
            } catch (Exception e) {
                complete(null, e, true);
                return;
            }

            complete(result, null, true);
        }
    }

    /**
     * Passes an upstream value through unchanged. An upstream error is replaced by the value from
     * onErrorResume, computed on the given scheduler.
     */
    public static class ErrorResumeTask<T> extends BaseTask<T> {

        private WeakReference<Valuable<T>> source;

        @SuppressWarnings("unchecked")
        public ErrorResumeTask(final Valuable<T> upstream,
                               final Function<? super Exception, ? extends T> onErrorResume,
                               final Scheduler executor) {
            super(null, executor, upstream);
            source = new WeakReference<>(upstream);
            BaseTask<T> base = (BaseTask<T>) upstream;
            base.addListeners(
                    this::onValue, Schedulers.getUpStream(),
                    e -> onErrorResume(onErrorResume, e), executor
            );
        }

        @SuppressWarnings("unchecked")
        private void onErrorResume(final Function onErrorResume, final Exception error) {
            if (isCanceled()) {
                return;
            }

            T result;
            try {
                // A result rejected by Objects.requireNonNull, or any exception from the function,
                // completes this task with that exception.
                result = (T) Objects.requireNonNull(onErrorResume.apply(error),
                        "onErrorResume returns null");
            } catch (Exception e) {
                complete(null, e, true);
                return;
            }

            complete(result, null, true);
        }

        /**
         * Completing with inExecutor false means this task's listeners are posted to their
         * schedulers.
         */
        @SuppressWarnings("unchecked")
        private void onValue(final Object value) {
            complete((T) value, null, false);
        }

    }

    /**
     * For example, passing Schedulers.getUpStream() yields upstream.getScheduler(), while any
     * other scheduler is returned unchanged. The marker needs a non-null upstream, otherwise
     * AssertionError is thrown.
     */
    static Scheduler resolveExecutor(
            final Valuable<?> upstream,
            final Scheduler executor) {
        if (executor.equals(Schedulers.getUpStream())) {
            if (upstream == null) {
                throw new AssertionError();
            }
            return upstream.getScheduler();
        } else {
            return executor;
        }
    }

}
