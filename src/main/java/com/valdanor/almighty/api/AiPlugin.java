/*
 * Marks an AI component as a plugin; it adds nothing to AiMode's naming, scope and setup/start
 * contract.
 */
package com.valdanor.almighty.api;

import com.valdanor.almighty.core.AiMode;

public interface AiPlugin extends AiMode {
}
