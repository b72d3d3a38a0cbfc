package com.lanravo.storage;

/**
 * A download answered with an HTTP error code.
 */
public class FileUpdateFailedException extends Exception {
    private final int mCode;

    public FileUpdateFailedException(int code) {
        super("File update failed with HTTP " + code);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
