package com.nordanix.plugins.assetbundles;

/** Exception thrown if a supplied data is bad from parsing point of view. */
public class BadDataException extends Exception {
    private static final long serialVersionUID = 8909129683691749904L;

    /** Constructs a <code>BadDataException</code> object reporting a bad corrupted data. */
    public BadDataException() {
    }

    /**
     * Constructs a <code>BadDataException</code> object reporting a bad corrupted data.
     * 
     * @param message
     *            the message
     */
    public BadDataException(String message) {
        super(message);
    }
}
