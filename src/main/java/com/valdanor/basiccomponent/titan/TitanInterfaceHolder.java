/*
 * Hands out the router-provided AbstractTitanInterface, or a built-in default whose
 * enableCheckIpStackFromJava returns false.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.router.Router;

public class TitanInterfaceHolder {
    private static AbstractTitanInterface instance = null;
    private static AbstractTitanInterface defalutImpl = new AbstractTitanInterface() {
        @Override
        public boolean enableCheckIpStackFromJava() {
            return false;
        }
    };
    public static AbstractTitanInterface getInsance() {
        if (instance == null) {
            if (Router.hasRoute("AbstractTitanInterfaceForRouter")) {
                instance = Router.build("AbstractTitanInterfaceForRouter").getGlobalService(AbstractTitanInterface.class);
            } else {
                // The default is not stored, so each call retries the route until one is
                // registered.
                return defalutImpl;
            }
        }
        return instance;
    }
}
