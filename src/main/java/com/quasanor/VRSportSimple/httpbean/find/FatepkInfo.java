package com.quasanor.VRSportSimple.httpbean.find;

/**
 * Parse target of the PK result and history (urlFlags 128, 129). No field of it is read.
 */
public class FatepkInfo {
}
