// A small stand-in for the maker's persistence framework.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) { super(message); }

    public DataAccessException(String message, Throwable cause) { super(message, cause); }

    public DataAccessException(Throwable cause) { super(cause); }
}
