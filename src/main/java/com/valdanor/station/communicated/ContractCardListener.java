package com.valdanor.station.communicated;

import com.valdanor.station.communicated.entities.ContractCardEntity;

/**
 * The buttons of a contact card, by the type code each button carries: -1 shows the addressee's
 * phone, 1 hands the parcels out, 8 puts them in once the addressee was told, 9 puts them in for
 * delivery to the door.
 */
public interface ContractCardListener {

    void onTypeMinus1Click(ContractCardEntity card);

    void onType1Click(ContractCardEntity card);

    void onType8Click(ContractCardEntity card);

    void onType9Click(ContractCardEntity card);
}
