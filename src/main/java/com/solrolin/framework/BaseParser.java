package com.solrolin.framework;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Base of the application's AppComponent: JSON parsing with Gson and the conversion of each
 * request parameter to its string form.
 */
public abstract class BaseParser implements AppComponent {

    private final Gson gson = new Gson();

    protected Object parseJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    /**
     * null becomes "", anything else its String.valueOf.
     */
    protected String toParamString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
