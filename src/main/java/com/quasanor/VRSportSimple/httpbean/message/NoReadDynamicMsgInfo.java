package com.quasanor.VRSportSimple.httpbean.message;

/**
 * Parse target of the unread dynamic messages (urlFlag 111). No field of it is read.
 */
public class NoReadDynamicMsgInfo {
}
