/*
 * Wraps a ZipEntry and exposes only its name and directory flag; equals and hashCode hand off to
 * the wrapped entry, so two wrappers match exactly when their entries do.
 */
package xmg.mobilebase.brotli;

import java.util.zip.ZipEntry;

public class ZipEntryInfo {
    private final ZipEntry entry;

    public ZipEntryInfo(ZipEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    @Override
    public boolean equals(Object o) {
        if(null == o || getClass() != o.getClass()) {
            return false;
        }

        return entry.equals(((ZipEntryInfo)o).entry);
    }

    @Override
    public int hashCode() {
        return entry.hashCode();
    }
}
