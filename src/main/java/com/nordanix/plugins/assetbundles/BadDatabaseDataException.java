package com.nordanix.plugins.assetbundles;

/** Report a bad database's data. */
public class BadDatabaseDataException extends Exception {
    private static final long serialVersionUID = 7444825890959367262L;

    /** Constructs a <code>BadDatabaseDataException</code> object. */
    public BadDatabaseDataException() {
    }

    /**
     * Constructs a <code>BadDatabaseDataException</code> object with corresponding message.
     * 
     * @param message
     *            the message
     */
    public BadDatabaseDataException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>BadDatabaseDataException</code> object reporting a corresponding error.
     * 
     * @param cause
     *            the cause
     */
    public BadDatabaseDataException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a <code>BadDatabaseDataException</code> object reporting a corresponding error
     * with a message.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public BadDatabaseDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
