/*
 * Base for scan fragments that ties the PDA manager to the fragment's visibility. Becoming visible
 * calls init with this fragment as the OcrListener, and becoming hidden calls destroy. Each step
 * is skipped when the provider returns no manager. needCreatePhoneOcr returns false unless a
 * subclass overrides it.
 */
package com.valdanor.station.scan_component.activity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.pda.PdaManager;
import com.valdanor.station.biztools.pda.PdaManagerProvider;

public abstract class ScannerFragment extends PDDStationFragment implements OcrListener {
    @Override
    public void updateVisibility(boolean visible) {
        super.updateVisibility(visible);
        if (visible) {
            onLimitReached();
        } else {
            stopPdaScanning();
        }
    }

    private void onLimitReached() {
        PdaManager pdaManager = PdaManagerProvider.getInstance().getPdaManager();
        if (pdaManager != null) {
            PLog.i("ScannerFragment", "pdaInitManager");
            pdaManager.init(this, false);
        }
    }

    private void stopPdaScanning() {
        PdaManager pdaManager = PdaManagerProvider.getInstance().getPdaManager();
        if (pdaManager != null) {
            PLog.i("ScannerFragment", "pdaManagerDestroy");
            pdaManager.destroy();
        }
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }
}
