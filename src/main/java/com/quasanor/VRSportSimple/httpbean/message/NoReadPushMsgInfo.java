package com.quasanor.VRSportSimple.httpbean.message;

/**
 * Parse target of the unread push messages (urlFlag 115). No field of it is read.
 */
public class NoReadPushMsgInfo {
}
