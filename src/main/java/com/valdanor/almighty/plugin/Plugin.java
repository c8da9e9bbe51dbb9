package com.valdanor.almighty.plugin;

import com.valdanor.almighty.base.AiMode;

/**
 * Marker type that adds nothing to AiMode.
 */
public interface Plugin extends AiMode {
}
