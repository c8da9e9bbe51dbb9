/*
 * Checked exception whose no-argument constructor always uses the message "Zip format is illegal".
 */
package com.valdanor.pinduoduo.vita.patch.exception;

public class ZipFormatException extends Exception {

    //添加 serialVersionUID
    private static final long serialVersionUID = -6644269801601490463L;

    public ZipFormatException() {
        super("Zip format is illegal");
    }
}
