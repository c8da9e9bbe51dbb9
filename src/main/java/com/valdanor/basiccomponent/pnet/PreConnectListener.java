/*
 * Receives the outcome of pre-connect jobs: the protocol chosen for a job, or an error code when a
 * job fails.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectJob;
import com.valdanor.basiccomponent.pnet.jni.struct.TProtocolVersion;

public interface PreConnectListener {

  void onProtocolSelected(StPreConnectJob job, TProtocolVersion protocolVersion);

  void onJobFailed(StPreConnectJob job, int errorCode);
}
