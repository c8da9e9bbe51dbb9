/*
 * Provides the CdnSettings instance that every CdnConfigFacade getter forwards to.
 */
package com.valdanor.basiccomponent.cdn.settings;

public interface CdnSettingsProvider {

    CdnSettings getSettings();
}
