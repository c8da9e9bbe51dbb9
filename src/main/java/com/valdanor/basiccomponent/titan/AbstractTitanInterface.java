/*
 * Service contract, registered under KEY, exposing one boolean switch for IP stack checking.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.router.GlobalService;

public interface AbstractTitanInterface extends GlobalService {
    String KEY = "AbstractTitanInterfaceForRouter";

    boolean enableCheckIpStackFromJava();

}
