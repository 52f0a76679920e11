package com.quasanor.VRSportSimple.httpbean.message;

/**
 * Parse target of the unread feedback replies (urlFlag 113). No field of it is read.
 */
public class NoReadFeedbackMsgInfo {
}
