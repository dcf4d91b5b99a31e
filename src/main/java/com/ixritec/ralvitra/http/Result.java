/*
 * Holds a response's status code, a payload of type T and a total count, readable only through
 * getters.
 */
package com.ixritec.ralvitra.http;

public class Result<T> {

    private int code;

    private T data;

    private int total;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }
}
