/*
 * Converts component ids and versions into CompIdVer lists, either from one id and version pair or
 * from a collection of VitaUriFile entries, skipping entries whose id is null or empty and putting
 * "0.0.0" in place of a null or empty version.
 */
package com.valdanor.pinduoduo.arch.vita.record.access;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valdanor.pinduoduo.arch.vita.base.CompIdVer;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompIdVerUtils {
    /**
     * Example: ("a", null) gives [("a", "0.0.0")] and ("", "1.2") gives an empty list; a non-empty
     * result is a fixed-size singleton list, so callers cannot add to it.
     */
    public static List<CompIdVer> toCompIdVerList(String compId, String compVersion){
        List<CompIdVer> list = new ArrayList<>();
        if (TextUtils.isEmpty(compId)){
            return list;
        }
        String compVersionFinal = TextUtils.isEmpty(compVersion) ? "0.0.0" : compVersion;
        return Collections.singletonList(new CompIdVer(compId, compVersionFinal));
    }

    /**
     * Keeps the input order, and the result is shorter than the input by the number of entries
     * without an id.
     */
    public static List<CompIdVer> toCompIdVerList(@NonNull Collection<VitaUriFile> vitaUriFiles){
        List<CompIdVer> list = new ArrayList<>();
        for (VitaUriFile vitaUriFile : vitaUriFiles) {
            String compId = vitaUriFile.getCompId();
            String compVersion = vitaUriFile.getCompVersion();
            if (TextUtils.isEmpty(compId)){
                continue;
            }
            if (TextUtils.isEmpty(compVersion)){
                compVersion = "0.0.0";
            }
            list.add(new CompIdVer(compId, compVersion));
        }
        return list;
    }
}
