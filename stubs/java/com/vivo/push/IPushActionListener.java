// Stand-in for the vivo push SDK's action listener: the SDK is not available here.
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
