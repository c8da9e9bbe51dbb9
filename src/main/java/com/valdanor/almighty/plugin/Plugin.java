/*
 * Extends AiMode and adds no members of its own.
 */
package com.valdanor.almighty.plugin;

import com.valdanor.almighty.core.AiMode;

public interface Plugin extends AiMode {
}
