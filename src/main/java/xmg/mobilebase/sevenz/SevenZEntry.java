package xmg.mobilebase.sevenz;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;

/**
 * One entry of a 7z archive read by {@link SevenZInputStream}.
 */
public class SevenZEntry {
    private final SevenZArchiveEntry entry;

    SevenZEntry(SevenZArchiveEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
