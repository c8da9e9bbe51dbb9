/*
 * One code row's state: its text, the red positions (null for none), and its selection and edit
 * flags.
 */
package com.valdanor.station.scan_component.multiOcrCode;

import java.util.List;

public class CodeItem {
    public String code;

    public List<Integer> highlightIndexes;

    public boolean selected = false;
    public boolean editing = false;
    public transient String editedCode;

}
