/*
 * Supplies the two views AbTest delegates to: experiment lookups and optional values.
 */
package com.valdanor.core.ab.impl;

import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.ab.api.Optional;

public interface AbTestProvider {

    public Optional optional();

    public IAbTest ab();
}
