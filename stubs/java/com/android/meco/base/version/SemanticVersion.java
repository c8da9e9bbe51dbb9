package com.android.meco.base.version;

/**
 * Stand-in for the meco kernel SDK's version type (the SDK is not served): a dotted numeric
 * version ("500.7.0"), compared part by part as numbers; missing parts count as 0, and anything
 * after a '-' or '+' is ignored.
 */
public class SemanticVersion implements Comparable<SemanticVersion> {
    private final int[] parts;

    public SemanticVersion(String version) {
        String core = version == null ? "" : version.trim();
        int cut = indexOfAny(core, '-', '+');
        if (cut >= 0) {
            core = core.substring(0, cut);
        }
        String[] pieces = core.isEmpty() ? new String[0] : core.split("\\.");
        parts = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            try {
                parts[i] = Integer.parseInt(pieces[i]);
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        if (i < 0) {
            return j;
        }
        return j < 0 ? i : Math.min(i, j);
    }

    @Override
    public int compareTo(SemanticVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
