/*
 * Chains several enumerations into one, yielding all elements of each in array order.
 */
package com.android.efix.load;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class KenitCompoundEnumeration<E> implements Enumeration<E> {

    private final Enumeration<E>[] enums;
    private int index = 0;

    public KenitCompoundEnumeration(Enumeration<E>[] enums) {
        this.enums = enums;
    }

    public boolean hasMoreElements() {
        // Skips null and exhausted entries; index never moves back, so each inner enumeration is
        // read once, in turn.
        while (index < enums.length) {
            if (enums[index] != null && enums[index].hasMoreElements()) {
                return true;
            }

            index++;
        }

        return false;
    }

    public E nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }

        return enums[index].nextElement();
    }
}
