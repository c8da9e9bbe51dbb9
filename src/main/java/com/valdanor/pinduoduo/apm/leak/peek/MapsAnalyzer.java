/*
 * Reads a Linux /proc maps style text file line by line, totals each mapping's address range in kB
 * per mapped name, and then buckets those names into named groups using substring rules. analyze
 * drives the flow: processLine fills a name-to-MapRegion map and the running totals in a
 * MapsResult, then classify picks a group for each name, and MapGroup sums the region sizes.
 * writeResult renders a MapsResult as a text report sorted by size. Rules are fixed at
 * construction, so one instance gives the same grouping for every file it analyzes.
 */
package com.valdanor.pinduoduo.apm.leak.peek;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapsAnalyzer {
    private final String patternText = "([0-9a-fA-F]+)-([0-9a-fA-F]+)\\s+[rwxps-]{4}\\s+[0-9a-fA-F]+\\s+\\S+\\s+[0-9]+\\s*(.*)";
    private final Pattern pattern = Pattern.compile("([0-9a-fA-F]+)-([0-9a-fA-F]+)\\s+[rwxps-]{4}\\s+[0-9a-fA-F]+\\s+\\S+\\s+[0-9]+\\s*(.*)");
    /**
     * Built-in {substring, group} pairs, in the order classify tries them. The first hit wins, so
     * narrower keys must stay ahead of broader ones.
     */
    private List<String[]> defaultRules = new ArrayList();
    /**
     * Caller rules copied from the constructor argument. classify tries all of them before any
     * built-in rule.
     */
    private List<String[]> extraRules = new ArrayList();

    /**
     * useDefaultRules adds the built-in rules; customRules supplies caller rules as {substring,
     * group} pairs that are checked before the built-in ones.
     */
    public MapsAnalyzer(boolean useDefaultRules, List<String[]> customRules) {
        // A null or empty list leaves extraRules empty, so only the built-in rules apply, and only
        // if they are enabled.
        if (customRules != null && NullSafeOps.safeListSize(customRules) > 0) {
            this.extraRules.addAll(customRules);
        }
        if (useDefaultRules) {
            // Order matters here: the "[anon:..." entries must come before the catch-all "[anon"
            // key. Otherwise a name like "[anon:libc_malloc]" would land in other_anon instead of
            // heap_native.
            this.defaultRules.add(new String[]{"[heap]", "heap_native"});
            this.defaultRules.add(new String[]{"[anon:libc_malloc]", "heap_native"});
            this.defaultRules.add(new String[]{"[anon:scudo:", "heap_native"});
            this.defaultRules.add(new String[]{"[anon:GWP-ASan", "heap_native"});
            this.defaultRules.add(new String[]{"[stack", "heap_stack"});
            this.defaultRules.add(new String[]{"[anon:stack_and_tls:", "heap_stack"});
            this.defaultRules.add(new String[]{"[anon:dalvik-", "heap_dalvik"});
            this.defaultRules.add(new String[]{"[anon", "other_anon"});
            // Matching is plain substring containment, so ".so" also hits paths like
            // "/system/lib64/libc.so". The name gets heap_so before the later "system" rule is
            // ever tried.
            this.defaultRules.add(new String[]{".so", "heap_so"});
            this.defaultRules.add(new String[]{".jar", "heap_jar"});
            this.defaultRules.add(new String[]{".apk", "heap_apk"});
            this.defaultRules.add(new String[]{".ttf", "heap_ttf"});
            this.defaultRules.add(new String[]{".oat", "heap_oat"});
            this.defaultRules.add(new String[]{".art", "heap_art"});
            this.defaultRules.add(new String[]{"dex", "heap_dex"});
            this.defaultRules.add(new String[]{"/dev/", "heap_dev"});
            this.defaultRules.add(new String[]{"/memfd:jit-cache", "heap_dalvik"});
            this.defaultRules.add(new String[]{"/memfd:jit-zygote-cache", "heap_dalvik"});
            this.defaultRules.add(new String[]{"webview", "other_webview"});
            this.defaultRules.add(new String[]{"file", "other_file"});
            // The app's package name is read once, at construction. A mapping path containing it
            // is grouped as other_app only if no earlier rule matched it first.
            this.defaultRules.add(new String[]{PapmContext.getInstance().getApplication().getPackageName(), "other_app"});
            this.defaultRules.add(new String[]{"system", "other_system"});
        }
    }

    /**
     * Returns the group of the first rule whose key is a substring of name. Extra rules win over
     * default rules, entries that are not two elements long or have an empty key are skipped, an
     * empty name gives "empty", and no hit gives "other".
     */
    private String classify(String name) {
        if (TextUtils.isEmpty(name)) {
            return "empty";
        }
        if (NullSafeOps.safeListSize(this.extraRules) > 0) {
            Iterator safeListIterator = NullSafeOps.safeListIterator(this.extraRules);
            while (safeListIterator.hasNext()) {
                String[] rule = (String[]) safeListIterator.next();
                if (rule.length == 2 && !TextUtils.isEmpty(rule[0]) && name.contains(rule[0])) {
                    return rule[1];
                }
            }
        }
        if (NullSafeOps.safeListSize(this.defaultRules) > 0) {
            Iterator safeListIterator2 = NullSafeOps.safeListIterator(this.defaultRules);
            while (safeListIterator2.hasNext()) {
                String[] rule = (String[]) safeListIterator2.next();
                if (rule.length == 2 && !TextUtils.isEmpty(rule[0]) && name.contains(rule[0])) {
                    return rule[1];
                }
            }
        }
        return "other";
    }

    /**
     * Orders regions by sizeKb descending, and equal sizes by count ascending; for example,
     * regions of 8 kB and 12 kB put the 12 kB one first. The long difference is reduced to 1 or
     * -1, so large sizes cannot overflow an int result.
     */
    private static int compareRegions(MapRegion mapRegion, MapRegion mapRegion2) {
        return mapRegion2.sizeKb == mapRegion.sizeKb ? mapRegion.count - mapRegion2.count : mapRegion2.sizeKb - mapRegion.sizeKb > 0 ? 1 : -1;
    }

    /**
     * Orders groups by totalSize descending, then by name alphabetically. The report lists the
     * largest groups first and breaks ties in a stable name order.
     */
    private static int compareGroups(MapGroup mapGroup, MapGroup mapGroup2) {
        return mapGroup2.totalSize == mapGroup.totalSize ? mapGroup.name.compareTo(mapGroup2.name) : mapGroup2.totalSize - mapGroup.totalSize > 0 ? 1 : -1;
    }

    /**
     * Aggregates each mapped name into a MapRegion, keeping at most maxRecordItems distinct names,
     * then buckets the regions into groups by classify. Returns null if the file is missing or
     * reading fails.
     */
    public MapsResult analyze(File file, long maxRecordItems) {
        try {
            if (file == null || !file.exists()) {
                Log2.verbose("Papm.MapsProcessHelper", "maps file error.");
                return null;
            }
            MapsResult mapsResult = new MapsResult();
            Map regions = new HashMap();
            // Each line goes through processLine, which updates mapsResult and regions in place.
            // processLine returns true for every line, including skipped ones.
            FileUtils.forEachLine(file.getAbsolutePath(), line -> processLine(mapsResult, regions, maxRecordItems, line));
            // Each distinct name recorded by processLine is classified once. Lines counted in
            // noCountLines have no entry in regions, so they belong to no group.
            for (String name : (Set<String>) regions.keySet()) {
                String group = classify(name);
                // A rule whose group string is null or empty would otherwise create an empty key;
                // such names go to "other" instead.
                if (TextUtils.isEmpty(group)) {
                    group = "other";
                }
                // The first region seen for a group creates its MapGroup. Later regions are
                // appended and add their sizes to that group's totalSize.
                MapGroup mapGroup = (MapGroup) NullSafeOps.safeMapGet(mapsResult.groups, group);
                if (mapGroup != null) {
                    mapGroup.addRegion((MapRegion) NullSafeOps.safeMapGet(regions, name));
                } else {
                    mapsResult.groups.put(group, new MapGroup(group, (MapRegion) NullSafeOps.safeMapGet(regions, name)));
                }
            }
            return mapsResult;
        } catch (Exception e) {
            Log2.warnWithCause("Papm.MapsProcessHelper", "processMaps error.", e);
            return null;
        }
    }

    /**
     * Writes a plain-text report: the totals first, then group totals sorted by compareGroups,
     * then each group's regions sorted by compareRegions. A null result or file writes nothing,
     * and write errors are logged rather than thrown.
     */
    public void writeResult(MapsResult mapsResult, File file) {
        if (mapsResult == null || file == null) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            File parentFile = file.getParentFile();
            // Returns without writing when the file has no parent, or when the parent directory is
            // missing and cannot be created.
            if (parentFile == null || !parentFile.exists() && !parentFile.mkdirs()) {
                return;
            }
            fileOutputStream = new FileOutputStream(file);
            StringBuilder sb = new StringBuilder();
            sb.append("Maps Overview\n");
            sb.append("\nvss sum size: ").append(mapsResult.vssSumKb).append("kB");
            sb.append("\nmaps lines: ").append(mapsResult.lineCount);
            // The no-count lines only appear when maxRecordItems cut off some names during
            // analyze.
            if (mapsResult.noCountLines > 0) {
                sb.append("\nno count lines: ").append(mapsResult.noCountLines);
                sb.append("\nno count vss size: ").append(mapsResult.noCountVssKb).append("kB");
            }
            sb.append("\n\ngroup data: ");
            MapGroup[] mapGroupArr = (MapGroup[]) mapsResult.groups.values().toArray(new MapGroup[0]);
            Arrays.sort(mapGroupArr, MapsAnalyzer::compareGroups);
            for (MapGroup mapGroup : mapGroupArr) {
                sb.append("\n\t").append(mapGroup.name).append(": ").append(mapGroup.totalSize).append("kB");
            }
            StringBuilder append = new StringBuilder().append("\n\ngroup detail data:");
            fileOutputStream.write(sb.toString().getBytes());
            fileOutputStream.write(append.toString().getBytes());
            for (MapGroup mapGroup2 : mapGroupArr) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("\n\n\t").append(mapGroup2.name).append(": ").append(mapGroup2.totalSize).append("kB");
                // Sorts the group's own region list in place, so the passed MapsResult keeps this
                // order after the call.
                Collections.sort(mapGroup2.regions, MapsAnalyzer::compareRegions);
                for (MapRegion mapRegion : mapGroup2.regions) {
                    sb2.append("\n\t\t").append(mapRegion.name).append(": ").append(mapRegion.sizeKb).append("kB").append("\t\tcount:").append(mapRegion.count);
                }
                fileOutputStream.write(sb2.toString().getBytes());
            }
            fileOutputStream.flush();
        } catch (Throwable th) {
            Log2.warnWithCause("Papm.MapsProcessHelper", "writeResultToFile error.", th);
        } finally {
            FileUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Totals from one analyze call. lineCount and vssSumKb cover every parsed line; noCountLines
     * and noCountVssKb hold the share of them whose names arrived after the region limit was
     * reached.
     */
    public static class MapsResult {
        private Map<String, MapGroup> groups;
        private long lineCount;
        private long noCountLines;
        private long noCountVssKb;
        private long vssSumKb;

        public MapsResult() {
            this.groups = new HashMap();
            this.lineCount = 0L;
            this.vssSumKb = 0L;
            this.noCountLines = 0L;
            this.noCountVssKb = 0L;
        }
    }

    /**
     * One group bucket. totalSize is the sum of sizeKb over all regions added, in kB.
     */
    public static class MapGroup {
        private String name;
        private final List<MapRegion> regions;
        private long totalSize;

        public MapGroup(String name, MapRegion region) {
            this.regions = new ArrayList();
            this.totalSize = 0L;
            this.name = name;
            addRegion(region);
        }

        public void addRegion(MapRegion region) {
            // A null region is ignored, so it neither enters the list nor changes totalSize.
            if (region == null) {
                return;
            }
            this.regions.add(region);
            this.totalSize = region.sizeKb + this.totalSize;
        }
    }

    /**
     * Per-name aggregate: count is the number of maps lines with exactly this name, and sizeKb is
     * their summed size in kB.
     */
    public static class MapRegion {
        private int count;
        private String name;
        private long sizeKb;

        public MapRegion(String name, int count, long sizeKb) {
            this.sizeKb = 0L;
            this.name = name;
            this.count = count;
            this.sizeKb = sizeKb;
        }

        public void addSample(long sizeKb) {
            this.count++;
            this.sizeKb += sizeKb;
        }
    }

    // Parses one maps line and adds its size in kB to the region of the same mapped name.
    private boolean processLine(MapsResult mapsResult, Map map, long maxRecordItems, String line) {
        // Empty lines, and lines the pattern does not match, are skipped without touching any
        // counter.
        if (TextUtils.isEmpty(line)) {
            return true;
        }
        Matcher matcher = this.pattern.matcher(line);
        if (!matcher.find()) {
            return true;
        }
        mapsResult.lineCount++;
        // Size is (end - start) / 1024, with both addresses parsed as hex. For example,
        // 7f00000000-7f00002000 spans 0x2000 = 8192 bytes, giving 8 kB; integer division drops any
        // partial kilobyte.
        long parseLongRadix = (SafeLongParser.parseLongRadix(matcher.group(2), 16) - SafeLongParser.parseLongRadix(matcher.group(1), 16)) / 1024;
        mapsResult.vssSumKb += parseLongRadix;
        // Group 3 is everything after the inode column, meaning the path or a tag such as
        // "[heap]". A mapping with nothing there gives an empty name, which classify puts in
        // "empty".
        String group = matcher.group(3);
        if (group == null) {
            group = "";
        }
        MapRegion mapRegion = (MapRegion) NullSafeOps.safeMapGet(map, group);
        if (mapRegion != null) {
            mapRegion.addSample(parseLongRadix);
        } else if (NullSafeOps.safeMapSize(map) >= maxRecordItems) {
            mapsResult.noCountLines++;
            mapsResult.noCountVssKb += parseLongRadix;
        } else {
            NullSafeOps.safeMapPut(map, group, new MapRegion(group, 1, parseLongRadix));
        }
        return true;
    }
}
