// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0, NOT_EQUAL = 1, LIKE = 2, GREATER_EQUAL = 4, GREATER_THAN = 5, LESS_EQUAL = 6, LESS_THAN = 7, IN = 8, NOT_IN = 9;
}
