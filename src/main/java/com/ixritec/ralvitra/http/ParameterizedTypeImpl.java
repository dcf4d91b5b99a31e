package com.ixritec.ralvitra.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * gson解析泛型结果用的类型，如 Result&lt;List&lt;T&gt;&gt;
 */
public class ParameterizedTypeImpl implements ParameterizedType {

    private final Class<?> raw;

    private final Type[] args;

    public ParameterizedTypeImpl(Class<?> raw, Type[] args) {
        this.raw = raw;
        this.args = args;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return args;
    }

    @Override
    public Type getRawType() {
        return raw;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
