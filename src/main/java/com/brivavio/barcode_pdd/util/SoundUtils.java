/*
 * Keeps a single shared SoundPool with the scan sound loaded under index SCAN, plus a background
 * thread that takes lists of strings from a one-slot queue and plays the sound for each character.
 * getInstance builds and initializes the instance on first use, and later calls return it as is.
 * playInt plays a sound only after the load listener has set initSound. release frees the pool,
 * sends an empty list so the thread leaves its loop, and clears the instance so the next
 * getInstance starts over.
 */
package com.brivavio.barcode_pdd.util;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;

import com.brivavio.barcode_pdd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class SoundUtils {
    private static final String TAG = SoundUtils.class.getSimpleName();
    // sound
    public static final int SCAN = 1;
    // context
    private static Context context;
    // Strings waiting to be played
    private ArrayBlockingQueue<List<String>> resultInfoQueue = new ArrayBlockingQueue<>(1);
    // play thread
    private Thread playThread;

    // play state
    private boolean stopPlay;
    // Sound load state
    private boolean initSound;
    // Sound list
    private HashMap<Integer, Integer> soundPoolMap = new HashMap<>();
    // count
    private int soundCount;
    // SoundPool
    private SoundPool soundPool;
    // single instance
    private static SoundUtils instance;

    private SoundUtils(Context context) {
        SoundUtils.context = context;
    }

    /**
     * Only the first call's context is kept; later calls ignore their argument.
     */
    public static SoundUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SoundUtils(context);
            instance.initialize();
        }
        return instance;
    }

    /**
     * Initialize Sound
     */
    private void initialize() {
        // Allows an application to play multiple sound files at the same time.
        soundPool = new SoundPool.Builder().build();
        // Add sound
        putIntSound(SCAN, R.raw.scan);

        stopPlay = false;
        if (playThread == null) {
            playThread = new Thread(new PlaySoundRunnable());
            playThread.start();
        }

        // initSound becomes true only when the completed load's sample ID equals the number of
        // sounds added, so until then playInt does nothing.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            if (soundCount == sampleId) {
                initSound = true;
            }
        });
    }

    /**
     * Add sound
     *
     * @param index Sound index
     * @param resId Resource ID of the sound
     */
    private void putIntSound(int index, int resId) {
        // The running count is compared with sample IDs in the load-complete listener.
        soundCount++;
        soundPoolMap.put(index, soundPool.load(context, resId, 0));
    }

    /**
     * Release sound
     */
    public void release() {
        soundCount = 0;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        stopPlay = true;
        try {
            if (playThread != null) {
                // An empty list is the stop signal: the thread's take returns it and the loop
                // breaks. The offer does not block, and the join waits at most 500 ms.
                resultInfoQueue.offer(new ArrayList<String>());
                playThread.join(500);
                playThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Clearing the instance lets the next getInstance build a new pool and thread.
        instance = null;
    }

    private class PlaySoundRunnable implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    // Blocks until a list is queued.
                    List<String> resultInfoList = resultInfoQueue.take();
                    int size = resultInfoList.size();
                    if (size < 1) {
                        break;
                    }

                    for (String resultInfo : resultInfoList) {
                        for (int i = 0; i < resultInfo.length(); i++) {
                            char c = resultInfo.charAt(i);
                            // Each character's code is used as a sound index, so SCAN (1) matches
                            // only the character with code 1.
                            if (soundPoolMap.containsKey((int) c)) {
                                Integer poolId = soundPoolMap.get((int) c);
                                if (poolId != null) {
                                    soundPool.play(poolId, 1, 1, 0, 0, 1);
                                    // Letters and digits wait 200 ms after playing and other
                                    // characters wait 400 ms, so sounds play one after another.
                                    if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')
                                            || (c >= 'a' && c <= 'z')) {
                                        SystemClock.sleep(200);
                                    } else {
                                        SystemClock.sleep(400);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // stopPlay is checked only after a whole list has been handled.
                if (stopPlay) {
                    return;
                }
            }
        }
    }

    public void playInt(int index) {
        // Calls made before loading finishes are dropped, not queued.
        if (initSound) {
            Integer poolId = soundPoolMap.get(index);
            if (poolId == null) {
                return;
            }
            soundPool.play(poolId, 1, 1, 0, 0, 1);
        }
    }
}
