package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's common library annotation: marks a method that is removed at the given date.
 */
@Documented
@Target(ElementType.METHOD)
public @interface SubjectToRemoval {
    RemovalDate date();
}
