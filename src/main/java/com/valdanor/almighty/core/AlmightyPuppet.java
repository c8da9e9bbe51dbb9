/*
 * Hook that AlmightyEnv instantiates: init gates setup, isReady gates start.
 */
package com.valdanor.almighty.core;

public interface AlmightyPuppet {

    boolean init();

    boolean isReady();

}
