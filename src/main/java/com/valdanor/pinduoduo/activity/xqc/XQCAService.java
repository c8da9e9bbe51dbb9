/*
 * Lazily created singleton implementing IXQCAService; both getters return null and the listener
 * methods return without effect, so callers must accept a null model.
 */
package com.valdanor.pinduoduo.activity.xqc;

public class XQCAService implements IXQCAService {

    private static volatile XQCAService instance;

    private XQCAService() {}

    public static XQCAService getInstance() {
        // Double-checked locking: volatile plus the second null check under the class lock keep
        // two threads from each building an instance.
        if (instance == null) {
            synchronized (XQCAService.class) {
                if (instance == null)
                    instance = new XQCAService();
            }
        }
        return instance;
    }

    @Override
    public void registerListener(XQCListener listener) {

    }

    @Override
    public void unregisterListener(XQCListener listener) {

    }

    @Override
    public XQCModel getCurrentXQCModel() {
        return null;
    }

    @Override
    public XQCModel getLatestXQCModel() {
        return null;
    }
}
