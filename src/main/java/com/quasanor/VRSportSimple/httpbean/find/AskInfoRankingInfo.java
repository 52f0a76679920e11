package com.quasanor.VRSportSimple.httpbean.find;

/**
 * Parse target of the question ranking (urlFlag 126). No field of it is read.
 */
public class AskInfoRankingInfo {
}
