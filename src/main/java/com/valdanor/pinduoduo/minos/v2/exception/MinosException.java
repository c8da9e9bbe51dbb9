/*
 * Unchecked exception for Minos errors, carrying no message or cause.
 */
package com.valdanor.pinduoduo.minos.v2.exception;

public class MinosException extends RuntimeException {

    public MinosException(){

    }

}
