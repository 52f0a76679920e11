package com.quasanor.VRSportSimple.httpbean;

/**
 * Parse target of the feedback reply (urlFlag 10); the caller only checks that it came. No field of it is read.
 */
public class FeedbackInfo {
}
