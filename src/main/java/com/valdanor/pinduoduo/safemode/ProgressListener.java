package com.valdanor.pinduoduo.safemode;

/**
 * Progress of a fix as the safe mode page shows it.
 */
public interface ProgressListener {
    void onStart();

    void onProgress(int currentProgress, int total);

    void onFinish();
}
