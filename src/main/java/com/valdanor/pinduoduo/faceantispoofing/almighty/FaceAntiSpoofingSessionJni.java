/*
 * Binds the "face_anti_spoofing" native library to the generic session layer. It registers the
 * input writer and quality reader under the names that FaceAntiSpoofingImpl and
 * FASQualityInfoReader use. register passes the library name and the URI to native code.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;

public class FaceAntiSpoofingSessionJni extends AlmightyCommonSessionJni {

  public FaceAntiSpoofingSessionJni() {
    super();
    addObjectAiDataWriter("fas_input_writer", new FASInputWriter());
    addObjectAiDataReader("fas_quality_info_reader", new FASQualityInfoReader());
  }

  @Override
  public String getSoName() {
    return "face_anti_spoofing";
  }

  @Override
  public boolean register(String uri) {
    return register("face_anti_spoofing", uri);
  }

  protected native boolean register(String soName, String uri);
}
