/*
 * Generic interceptor type with an empty nested Chain type; it declares no methods.
 */
package com.galtenor.kxqp.intercept;

public interface Interceptor<T> {

    interface Chain<T> {
    }

}
