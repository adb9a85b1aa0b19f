package com.gallato.androidlib.utils;

/**
 * Thrown where the code reaches a case that its design leaves out, such as an enum constant
 * that no branch handles.
 */
public class DesignTimeErrorException extends RuntimeException {

    public DesignTimeErrorException(String format, Object... args) {
        super(String.format(format, args));
    }
}
