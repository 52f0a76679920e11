package com.quasanor.VRSportSimple.httpbean.find;

/**
 * Parse target of the question list (urlFlag 124). No field of it is read.
 */
public class AskInfo {
}
