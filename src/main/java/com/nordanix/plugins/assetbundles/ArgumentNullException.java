package com.nordanix.plugins.assetbundles;

/** Generic exception indicating that an argument is null. */
public class ArgumentNullException extends IllegalArgumentException {
    private static final long serialVersionUID = 6790489634293593524L;

    /** Constructs an <code>ArgumentNullException</code> object. */
    public ArgumentNullException() {
    }

    /**
     * Constructs an <code>ArgumentNullException</code> object with a message made with parameter's
     * name.
     * 
     * @param argumentName
     *            the name of the argument that is null
     */
    public ArgumentNullException(String argumentName) {
        super(generateMessage(argumentName));
    }

    private static String generateMessage(String argumentName) {
        return String.format("%s can't be null", argumentName);
    }
}
