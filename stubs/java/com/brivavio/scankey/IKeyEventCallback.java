// Stand-in for the Brivavio scan-key service's callback interface (device system service, AIDL).
package com.brivavio.scankey;

public interface IKeyEventCallback {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);

    abstract class Stub implements IKeyEventCallback {
    }
}
