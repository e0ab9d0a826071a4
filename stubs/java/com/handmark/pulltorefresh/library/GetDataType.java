package com.handmark.pulltorefresh.library;

/**
 * Working replacement for this fork of the pull-to-refresh library, written for this project from
 * its callers: why a list asks for data - the first load, a reload of the newest page, a reload
 * that keeps the time of the last load, or the next page at the end.
 */
public enum GetDataType {
    FIRST_GET,
    REGET,
    KEEP_LAST_TIME,
    LOAD_MORE
}
