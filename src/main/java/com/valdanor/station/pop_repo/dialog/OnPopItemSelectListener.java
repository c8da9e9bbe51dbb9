/*
 * Callback for a chosen option and its index; the callers shown here ignore the returned boolean.
 */
package com.valdanor.station.pop_repo.dialog;

import com.valdanor.station.pop_repo.entity.PopReasonOption;

public interface OnPopItemSelectListener {
    boolean onItemSelected(PopReasonOption option, int position);
}
