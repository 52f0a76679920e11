package com.quasanor.VRSportSimple.httpbean.find;

/**
 * Parse target of the growth records (urlFlag 132). No field of it is read.
 */
public class GrowthRecordInfo {
}
