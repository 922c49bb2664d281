/*
 * A source of ordered long ids.
 */
package com.cysato.open.id;

public interface IdGenerate {


    long next();


}
