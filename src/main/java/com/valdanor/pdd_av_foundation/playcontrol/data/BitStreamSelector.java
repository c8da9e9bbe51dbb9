/*
 * Picks one BitStream from a list of candidates: the stream flagged as default, the stream with a
 * given id, the smallest by pixel area, or the first whose gear matches a name. getStreamById
 * falls back to getDefaultStream, which falls back to element 0. Those two therefore return null
 * only for a null or empty list, or when the fallback reaches a null first element.
 * pickStreamByGear also records how it chose into a metrics map that the caller supplies.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BitStreamSelector {


    /**
     * Returns the first non-null stream flagged as default. For [A, B(default), C(default)] it
     * returns B. For a list with no default it returns element 0, whatever that element is.
     */
    public static BitStream getDefaultStream(List<BitStream> bitStreams) {
        if (bitStreams == null || bitStreams.isEmpty()) {
            return null;
        }
        BitStream bitStreamTmp = null;
        Iterator iterator = NullSafeOps.safeIterator(bitStreams);
        while (iterator.hasNext()) {
            BitStream subStream = (BitStream) iterator.next();
            // Null elements are skipped here, as in getStreamById, which calls this as its
            // fallback.
            if (subStream != null && subStream.isDefaultStream()) {
                bitStreamTmp = subStream;
                break;
            }
        }
        if (bitStreamTmp == null) {
            bitStreamTmp = NullSafeOps.safeListGet(bitStreams, 0);
        }
        return bitStreamTmp;
    }

    /**
     * Stops at the first stream whose getBitStreamId matches, so with duplicate ids the earlier
     * stream wins. An id not in the list gives getDefaultStream's choice rather than null.
     */
    public static BitStream getStreamById(List<BitStream> bitStreams,
                                          int subStreamId) {
        if (bitStreams == null || bitStreams.isEmpty()) {
            return null;
        }

        BitStream bitStreamTmp = null;
        Iterator iterator = NullSafeOps.safeIterator(bitStreams);
        while (iterator.hasNext()) {
            BitStream subStream = (BitStream) iterator.next();
            if (subStream != null && subStreamId == subStream.getBitStreamId()) {
                bitStreamTmp = subStream;
                break;
            }
        }
        if (bitStreamTmp == null) {
            bitStreamTmp = getDefaultStream(bitStreams);
        }
        return bitStreamTmp;
    }


    /**
     * Returns the stream with the smallest width*height, so 640x360 (230400) is chosen over
     * 1280x720 (921600).
     */
    public static BitStream getMinResolution(List<BitStream> bitStreams) {
        if (bitStreams == null || bitStreams.isEmpty()) return null;

        return Collections.min(bitStreams, (stream0, stream1) -> {
            return compareArea(stream0, stream1);
        });
    }

    /**
     * All map values are floats. A match writes picked_by=3, picked_gear_pos as the match's
     * zero-based index, and picked_gear_cnt as the list size. No match, or an empty list, writes
     * picked_odd=6 and returns null. TextUtils.equals treats two nulls as equal, so a null
     * expectedGear matches the first stream whose gear is null.
     */
    public static BitStream pickStreamByGear(List<BitStream> bitStreams,
                                             String expectedGear,
                                             Map<String, Float> map) {
        if (bitStreams == null || bitStreams.isEmpty()) {
            NullSafeOps.safeMapPut(map, "picked_odd", 6F);
            return null;
        }

        int i = 0;
        Iterator iterator = NullSafeOps.safeIterator(bitStreams);
        while (iterator.hasNext()) {
            BitStream subStream = (BitStream) iterator.next();
            if (TextUtils.equals(subStream.getGear(), expectedGear)) {
                NullSafeOps.safeMapPut(map, "picked_by", 3F);
                NullSafeOps.safeMapPut(map, "picked_gear_pos", (float) i);
                NullSafeOps.safeMapPut(map, "picked_gear_cnt", (float) NullSafeOps.safeListSize(bitStreams));
                return subStream;
            }
            i++;
        }

        NullSafeOps.safeMapPut(map, "picked_odd", 6F);
        return null;
    }

    // Orders streams by pixel area (width * height)
    private static int compareArea(BitStream stream0, BitStream stream1) {
        // The sign of the area difference gives the order: 640x360 against 1280x720 is
        // 230400-921600 = -691200, so the first sorts lower.
        return stream0.getWidth() * stream0.getHeight() -
                stream1.getWidth() * stream1.getHeight();
    }


}
