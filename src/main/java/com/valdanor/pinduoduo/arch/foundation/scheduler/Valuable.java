/*
 * Models a value produced by a Callable on a Scheduler that can be chained. map and mapOn derive
 * new values, while recover, recoverOn and orElse supply a result when an earlier stage throws.
 * cached wraps the chain in a ForwardingTask. Each chaining method returns a new Tasks object
 * built with this instance, so the calls compose into a linked chain that is read through get.
 */
package com.valdanor.pinduoduo.arch.foundation.scheduler;

import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.arch.foundation.internal.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * 代表某些数据的引用或容器。 <br/>
 * 可以是一般数据的容器；沉睡的数据载体；一般容器的生产者。
 * */
@SuppressWarnings("WeakerAccess")
public abstract class Valuable<T> implements Supplier<T> {

    public interface Scheduler {
        void execute2(Runnable task);

        Executor getExecutor();
    }

    public abstract Scheduler getScheduler();

    /**
     * 默认在IO调度器上执行
     */
    public static <R> Valuable<R> of(Callable<R> callable) {
        // Defaults to the IO scheduler, so the callable runs on the thread pool.
        return ofOn(callable, Schedulers.getIo());
    }

    public static <R> Valuable<R> ofOn(Callable<R> callable, Scheduler scheduler) {
        return create(
                ObjectUtils.requireNonNull(callable),
                scheduler
        );
    }

    /**
     * A root task needs a concrete scheduler, because the upstream marker has no previous stage to
     * defer to. It is therefore rejected before the BaseTask is built, with null passed as its
     * third argument.
     */
    private static <R> Valuable<R> create(Callable<R> callable, Scheduler scheduler) {
        if (scheduler == Schedulers.getUpStream()) {
            throw new IllegalArgumentException(
                    "Can't use Schedulers.upStream() to create a top Valuable.");
        }
        return new Tasks.BaseTask<>(
                callable,
                ObjectUtils.requireNonNull(scheduler),
                null
        );
    }


    public abstract T get();

    /**
     * 使用上游调度器进行Map
     */
    public final <R> Valuable<R> map(Function<? super T, ? extends R> function) {
        // Passes the upstream marker instead of choosing a scheduler for the mapping.
        return mapOn(function, Schedulers.getUpStream());
    }

    /**
     * 在指定调度器上对容器值进行计算操作
     */
    public final <R> Valuable<R> mapOn(
            Function<? super T, ? extends R> function, Scheduler scheduler) {
        return new Tasks.MapTask<>(this, ObjectUtils.requireNonNull(function), ObjectUtils.requireNonNull(scheduler));
    }

    /**
     * 出错时在直接调度器上进行错误恢复
     */
    public final Valuable<T> recover(Function<? super Exception, ? extends T> recoverFunction) {
        // Recovery runs on the direct scheduler, that is, on whatever thread runs the task.
        return recoverOn(recoverFunction, Schedulers.getDirect());
    }

    public final Valuable<T> recoverOn(
            Function<? super Exception, ? extends T> recoverFunction,
            Scheduler recoverScheduler) {
        return new Tasks.ErrorResumeTask<>(
                this,
                ObjectUtils.requireNonNull(recoverFunction),
                ObjectUtils.requireNonNull(recoverScheduler)
        );
    }

    /**
     * 出错时返回固定的fallback值
     */
    public final Valuable<T> orElse(T fallback) {
        // The fallback is captured once, so every failure yields that same value through recover.
        return recover(ex -> fallback(fallback, ex));
    }

    @SuppressWarnings("UnusedParameters")
    private static <T> T fallback(T fallback, Exception ex) {
        return fallback;
    }


    /**
     * 已是ForwardingTask时返回自身，否则包装一层ForwardingTask
     */
    public final Valuable<T> cached() {
        // Prevents stacking wrappers: calling cached on a result that is already a ForwardingTask
        // returns that same object.
        return this instanceof Tasks.ForwardingTask
                ? this : new Tasks.ForwardingTask<>(this);
    }

    public static class ValuableException extends RuntimeException {

        public ValuableException(String message) {
            super(message);
        }

        public ValuableException(Throwable cause) {
            super(cause);
        }

    }
}
