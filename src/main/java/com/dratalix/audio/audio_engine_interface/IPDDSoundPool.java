package com.dratalix.audio.audio_engine_interface;

import java.io.FileDescriptor;

/**
 * 适合短音频的音效池功能
 */
public interface IPDDSoundPool {
    /**
     * Sets up the pool before any load or play; the meaning of srcQuality and type is decided by
     * the implementing class.
     */
    void createSoundPool(int maxStreams, int srcQuality, int type);

    int load(String fileName, int priority);

    int load(FileDescriptor fd, String url, long offset, long length, int priority);

    int play(int soundIndex, float volume, float vol2, int priority, int loop, float rate);

    void setOnLoadCompleteListener(OnLoadCompleteListener listener);

    void autoPause();

    void autoResume();

    void stop(int streamID);

    void unload(int soundID);

    void release();

    /**
     * Checked by PDDAudioClassMgr.newSoundPool, which hands out an instance only when this returns
     * true.
     */
    boolean isTronAVReady();

    public  interface  OnLoadCompleteListener {

        /**
         * Called when a sound has completed loading.
         *
         * @param soundPool SoundPool object from the load() method
         * @param sampleId  the sample ID of the sound loaded.
         * @param status    the status of the load operation (0 = success)
         */
        void onLoadComplete(IPDDSoundPool soundPool, int sampleId, int status);
    }
}
