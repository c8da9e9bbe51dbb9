/*
 * Holds the one key-value store, named HOME_MODULE, that the home cache reads and writes.
 */
package com.valdanor.station.biztools;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

public class HomeStorage {

    public static KvStore store = KvStoreFactory.create("HOME_MODULE", false);
}
