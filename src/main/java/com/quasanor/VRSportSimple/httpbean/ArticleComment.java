package com.quasanor.VRSportSimple.httpbean;

/**
 * Parse target of the article comment replies (urlFlags 86, 88). No field of it is read.
 */
public class ArticleComment {
}
