package com.valdanor.station.rural_scan_component.bottomsheet;

/**
 * Lets an adapter report its item count to the sheet, and holds the PDA manual-entry listener.
 */
public interface SheetStateCallback {
    /**
     * 列表条目数变化时回调。
     *
     * @param offset 当前条目数
     */
    void onSheetOffset(int offset);

    public interface PdaManualListener {
        void onPdaManual();
    }
}
