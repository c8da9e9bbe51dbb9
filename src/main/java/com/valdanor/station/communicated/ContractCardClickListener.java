package com.valdanor.station.communicated;

import com.valdanor.station.communicated.entities.ContractCardEntity;

/**
 * Selection of contact cards on a page that picks several.
 */
public interface ContractCardClickListener {

    /** The card's selected flag has just been flipped. */
    void onItemClick(ContractCardEntity card);

    /** Whether one more card may be selected. */
    boolean canSelectMore();
}
