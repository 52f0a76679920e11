package com.solrolin.framework;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The application's request configuration that RequestDispatcher asks for: the address, the
 * parameters and the parsing of each request id.
 */
public interface AppComponent {

    public String getUrl(int urlFlag);

    public LinkedHashMap buildParams(int urlFlag, List<Object> params);

    public ServiceResponse parseResponse(int urlFlag, String resultString);
}
