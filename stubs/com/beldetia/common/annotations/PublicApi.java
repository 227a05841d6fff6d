package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's common library annotation: marks a type that is part of the public API.
 */
@Documented
@Target(ElementType.TYPE)
public @interface PublicApi {
}
