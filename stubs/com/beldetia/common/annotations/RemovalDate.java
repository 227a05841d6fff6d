package com.beldetia.common.annotations;

/**
 * Stand-in for the maker's common library: the dates named by {@link SubjectToRemoval}.
 */
public enum RemovalDate {
    JUL_01_2025
}
