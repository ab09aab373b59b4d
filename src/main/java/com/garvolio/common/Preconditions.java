/*
 * Null checks that hand back the checked value so it can be assigned inline, and otherwise throw
 * NullPointerException.
 */
package com.garvolio.common;

public class Preconditions {

    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, "");
    }

    /**
     * Each message part is followed by a colon; the one-argument form gives the message "NULL :
     * :".
     */
    public static <T> T checkNotNull(T reference, Object... errorMessages) {
        if ( reference == null ) {
            String message = "NULL : ";
            if (errorMessages != null) {
                for ( Object e : errorMessages ) {
                    message = message.concat(e == null? "" : e.toString()).concat(":");
                }
            }
            throw new NullPointerException(message);
        }
        else {
            return reference;
        }
    }
}
