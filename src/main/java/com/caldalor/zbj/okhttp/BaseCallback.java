package com.caldalor.zbj.okhttp;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A request's callback. mType is the result type given as the subclass's type argument
 * (Object when none is given); OkHttpHelper parses the reply into it.
 */
public abstract class BaseCallback<T> {
    public Type mType;

    public BaseCallback() {
        mType = resultType(getClass());
    }

    private static Type resultType(Class<?> subclass) {
        for (Class<?> c = subclass; c != null && c != BaseCallback.class; c = c.getSuperclass()) {
            Type superclass = c.getGenericSuperclass();
            if (superclass instanceof ParameterizedType) {
                return ((ParameterizedType) superclass).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }

    public abstract void onRequestBefore(Request request);

    public abstract void onFailure(Request request, IOException e);

    /** Called on OkHttp's thread before the body is read; it must leave the body unread. */
    public abstract void onResponse(Response response);

    public abstract void onSuccess(Response response, T t);

    public abstract void onError(Response response, int errorCode, String msg, Exception e);
}
