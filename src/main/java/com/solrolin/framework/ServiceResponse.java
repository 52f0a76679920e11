package com.solrolin.framework;

/**
 * Defines response properties.
 * @param <T> the type of call result.
 *
 */
public interface ServiceResponse<T> {

    /**
     * Takes a long id, so any int request id passed by the activities fits without loss.
     */
    public void setRequestId(long id);

    /**
     * to judge whether the result is success.
     */
    public boolean isSuccess();

    /**
     * the error details of a failed request
     */
    public String getErrorMessage();
}
