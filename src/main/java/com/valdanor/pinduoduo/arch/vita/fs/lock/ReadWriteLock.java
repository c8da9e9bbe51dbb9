package com.valdanor.pinduoduo.arch.vita.fs.lock;

/**
 * 读写锁
 */
public interface ReadWriteLock {

    /**
     * 加读锁
     */
    void lockRead();

    /**
     * 无阻塞加读锁
     *
     * @return 是否加锁成功
     */
    boolean tryLockRead();

    /**
     * 等待加读锁
     *
     * @param timeoutMills 等待时间，单位毫秒
     * @return 是否加锁成功
     */
    boolean tryLockRead(long timeoutMills);

    /**
     * 解读锁
     */
    void unlockRead();

    /**
     * 加写锁
     */
    void lockWrite();

    /**
     * 无阻塞加写锁
     *
     * @return 是否加锁成功
     */
    boolean tryLockWrite();

    /**
     * 等待加写锁
     *
     * @param timeoutMills 等待时间，单位毫秒
     * @return 是否加锁成功
     */
    boolean tryLockWrite(long timeoutMills);

    /**
     * 解写锁
     */
    void unlockWrite();

}
