/*
 * Marks a field that StrictTypeAdapterFactory may leave null after parsing. Runtime retention is
 * what lets that factory see the annotation through reflection.
 */
package com.dalratra.dalratra.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonOptional {

}
