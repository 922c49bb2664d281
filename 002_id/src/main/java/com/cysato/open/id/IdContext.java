/*
 * Process-wide registry of factories keyed by name, filled by IdFactoryBuilder; the factory named
 * "default" is also kept apart for the no-argument lookup.
 */
package com.cysato.open.id;

import com.cysato.open.id.exception.IdException;

import java.util.HashMap;
import java.util.Map;

public class IdContext {

    public static final String DEFAULT = "default";
    private static final Map<String, IdFactory> cache = new HashMap<>();
    private static IdFactory defaultFactory = null;


    /**
     * Each name can be registered once per JVM, so a second registration of "default" throws
     * instead of replacing the first factory.
     */
    protected static synchronized void addIdFactory(IdFactory idFactory){
        final String name = idFactory.getName();
        if(cache.containsKey(name)){
            throw new IdException("IdFactory name is repeat : " + name);
        }
        if(DEFAULT.equals(name)){
            defaultFactory = idFactory ;
        }
        cache.put(name ,idFactory);
    }


    /**
     * Null until a factory named "default" has been registered.
     */
    public static IdFactory getIdFactory(){
        return defaultFactory;
    }

    public static IdFactory getIdFactory(String name){
        return cache.get(name);
    }


}
