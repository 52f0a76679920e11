package com.quasanor.VRSportSimple.httpbean.message;

/**
 * Parse target of the unread message count (urlFlag 117). No field of it is read.
 */
public class NoReadMsgCountInfo {
}
