/*
 * Callback for an action on a contract card, with an optional refresh hook that does nothing by
 * default.
 */
package com.valdanor.station.communicated.contract;

import com.valdanor.station.communicated.entities.ContractCardEntity;

public interface ContractCardCallback {
  void onCardAction(ContractCardEntity cardEntity);

  default void onCardRefresh() {

  }
}
