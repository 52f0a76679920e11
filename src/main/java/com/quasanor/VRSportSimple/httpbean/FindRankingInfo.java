package com.quasanor.VRSportSimple.httpbean;

/**
 * Parse target of the athletic ranking (urlFlag 32). No field of it is read.
 */
public class FindRankingInfo {
}
