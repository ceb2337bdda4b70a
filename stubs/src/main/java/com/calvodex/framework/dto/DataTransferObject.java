// A small stand-in for the maker's framework: the result of an operation handed between its layers.
package com.calvodex.framework.dto;

/** An operation's status code (200: success) and message. */
public class DataTransferObject {
    public int statusCode;
    public String message;
}
