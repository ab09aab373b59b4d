/*
 * Checked exception that carries an integer code along with its message; constructors without a
 * code argument store -1, and getCode exposes the value to handlers.
 */
package com.garvolio.common.manager;

public class ManagerExcecption extends Exception {

    private static final long serialVersionUID = -6301111261474432970L;

    /**
     * Protected so subclasses can assign it; -1 is what every constructor without a code argument
     * stores.
     */
    protected int code;

    public ManagerExcecption () {
        this.code = -1;
    }

    public ManagerExcecption (String message, Exception e) {
        super(message, e);
        this.code = -1;
    }

    public ManagerExcecption (String message) {
        super(message);
        this.code = -1;
    }

    public ManagerExcecption (int code, String message) {
        super(message);
        this.code = code;
    }

    public ManagerExcecption (int code, String message, Exception e) {
        super(message, e);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
