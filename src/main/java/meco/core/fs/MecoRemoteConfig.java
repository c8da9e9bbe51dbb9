/*
 * Reads a component version from JSON with Gson: fromJson maps a top-level "component" object onto
 * the major, minor, patch and build fields of ComponentVersion, and the setters can change them
 * afterwards.
 */
package meco.core.fs;

import com.google.gson.Gson;

public final class MecoRemoteConfig {
    private ComponentVersion component;

    /**
     * Gson fills fields by their Java names; absent numbers stay 0, an absent component stays
     * null, and a null or empty string yields null.
     */
    public static MecoRemoteConfig fromJson(String json) {
        return new Gson().fromJson(json, MecoRemoteConfig.class);
    }

    public ComponentVersion getComponent() {
        return component;
    }

    public void setComponent(ComponentVersion component) {
        this.component = component;
    }

    public static class ComponentVersion {
        private int major;
        private int minor;
        private int patch;
        private int build;

        public int getMajor() {
            return major;
        }

        public void setMajor(int major) {
            this.major = major;
        }

        public int getMinor() {
            return minor;
        }

        public void setMinor(int minor) {
            this.minor = minor;
        }

        public int getPatch() {
            return patch;
        }

        public void setPatch(int patch) {
            this.patch = patch;
        }

        public int getBuild() {
            return build;
        }

        public void setBuild(int build) {
            this.build = build;
        }
    }
}
