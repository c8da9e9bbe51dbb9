/*
 * Response body whose result carries tips text; NoteResult is an inner class, so each instance
 * needs an enclosing PrinterNoteResponse.
 */
package com.valdanor.station.printer.enitiy;

import com.android.efix.b;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PrinterNoteResponse extends StationBaseHttpEntity {

    public static b efixTag;
    public NoteResult result;

    public class NoteResult {
        public b efixTag;
        //小票的注意事项
        public String tips;
    }

}
