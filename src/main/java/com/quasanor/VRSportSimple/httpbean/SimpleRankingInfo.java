package com.quasanor.VRSportSimple.httpbean;

/**
 * Parse target of the distance ranking (urlFlag 31). No field of it is read.
 */
public class SimpleRankingInfo {
}
