package com.quasanor.VRSportSimple.httpbean.find;

/**
 * Parse target of the medal list (urlFlag 130). No field of it is read.
 */
public class MedalInfo {
}
