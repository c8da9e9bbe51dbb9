/*
 * Checked exception type for media errors, adding only a fixed serialization id.
 */
package com.media.tronplayer.exceptions;

public class TronMediaException extends Exception {
    private static final long serialVersionUID = 7234796519009099506L;
}
