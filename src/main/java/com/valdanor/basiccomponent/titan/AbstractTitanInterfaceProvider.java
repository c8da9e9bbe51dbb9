/*
 * Lazily resolves the router-registered AbstractTitanInterface and caches it; while no route
 * exists, callers get a built-in fallback whose enableCheckIpStackFromJava returns false.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.router.Router;

public class AbstractTitanInterfaceProvider {

    private static AbstractTitanInterface defaultInstance = new AbstractTitanInterface() {
        @Override
        public boolean enableCheckIpStackFromJava() {
            return false;
        }
    };

    private static AbstractTitanInterface instance = null;

    public static AbstractTitanInterface getInsance() {
        // The fallback is never stored in instance, so the route is checked again on each later
        // call until it appears.
        if (instance == null) {
            if (!Router.hasRoute(AbstractTitanInterface.KEY)) {
                return defaultInstance;
            }
            instance = Router.build(AbstractTitanInterface.KEY).getGlobalService(AbstractTitanInterface.class);
        }
        return instance;
    }

}
