/*
 * Creates a generator for a category from the default factory, using default settings.
 */
package com.cysato.open.id;

public class IdUtil {


    public static IdGenerate createCategory(String  category){
        IdFactory idFactory = IdContext.getIdFactory();
        return idFactory.create(category);
    }


}
