/*
 * Abstract callback that turns a raw JSON response into typed results. onSuccess(String) reads T
 * from the subclass's generic superclass and parses the body as Result<T> or Result<List<T>>. It
 * then calls the abstract onSuccess(T), the list variant with a total, or onFailed. Integer and
 * Custom take shortcut paths that check only the code.
 */
package com.ixritec.ralvitra.http;

import com.google.gson.Gson;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.util.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpCallback<T> implements ICallback {

	/**
	 * Set as a side effect of getRawType and never reset, so once true it stays true for this
	 * instance.
	 */
	private boolean isList = false;
	
	private final static String TAG = "http";
	
	private Class<T> analysisClassInfo(Object object) {
		return getRawType(object.getClass().getGenericSuperclass());
	}
	
    /**
     * For HttpCallback<List<User>>, List<User> is parameterized, so the method recurses; the raw
     * List sets isList, and User is returned.
     */
    private Class<T> getRawType(Type type) {
        // A raw, non-generic subclass fails this cast; onSuccess catches the failure and reports
        // it through onFailed.
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type rType = parameterizedType.getRawType();
        if (rType instanceof Class<?>) {
            final String rawTypeName = ((Class<?>) rType).getName();
            if (rawTypeName.equals(List.class.getName()) 
                    || rawTypeName.equals(ArrayList.class.getName()))
                isList = true;
        }
        // get actual type
        Type[] types = parameterizedType.getActualTypeArguments();
        if (types[0] instanceof ParameterizedType) {
            return getRawType(types[0]);
        }
        return (Class<T>) types[0];
    }
    
    public Result<T> fromJsonArray(Gson gson, String json, Class<T> clz) {
		// Builds List<clz> first, then wraps it as Result<List<clz>> for Gson.
		ParameterizedTypeImpl parameterizedType = new ParameterizedTypeImpl(List.class,
                new Class[]{clz});
        
		return gson.fromJson(json, new ParameterizedTypeImpl(Result.class,
                new Type[]{parameterizedType}));
	}
	
	public Result<T> fromJsonObject(Gson gson, String json, Class<T> clz) {
		return gson.fromJson(json, new ParameterizedTypeImpl(Result.class,
                new Class[]{clz}));
	}

	@Override
	public void onSuccess(String data) {
		try {
			Gson gson = new Gson();
			Class<T> clz = analysisClassInfo(this);
			String name = clz.getName();
			if (name.equals(Integer.class.getName())) {
				// Only the code is checked here; the payload is ignored, and 0 is passed on.
				Result<Integer> result = gson.fromJson(data, Result.class);
				if (result.getCode() == 0) {
					onSuccess((T) Integer.valueOf(0));
				} else {
					onFailed(data);
				}
				return;
			} else if (name.equals(Custom.class.getName())) {
				Result<Custom> result = gson.fromJson(data, Result.class);
				if (result.getCode() == 0) {
					// Needs a no-arg constructor; the whole raw response text is stored, not just
					// its data field.
					T t = clz.newInstance();
					((Custom) t).setContent(data);
					onSuccess(t);
				} else {
					onFailed(data);
				}
				return;
			}
			
			Result<T> result;
			if (isList) {
				result = fromJsonArray(gson, data, clz);
			} else {
				result = fromJsonObject(gson, data, clz);
			}
			

			// A code of 0 with null data still counts as a failure.
			if((result.getCode() == 0) && (result.getData() !=  null)) {
				if(isList) {
					onSuccess(result.getData(), result.getTotal());
				} else {
					onSuccess(result.getData());
				}
			} else {
				onFailed(data);
			}
		} catch (Exception e) {
			Logger.error(TAG, "onSuccess error : " + e.getMessage());
			onFailed(data);
		}
	}
	
	@Override
	public void onSuccess(FileDownload fd) {
	}
	
	public void onProgress(int size) {
	}
	
	public abstract void onSuccess(T t);
	
	/**
	 * The default drops the total, so list callers who need it must override this method.
	 */
	public void onSuccess(T t, int total) {
		onSuccess(t);
	}
	
}
