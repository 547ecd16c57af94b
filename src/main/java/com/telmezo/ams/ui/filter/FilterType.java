/*
 * Source kinds a filter reports via getType; LocalContentFilter reports LOCAL_CONTENT.
 */
package com.telmezo.ams.ui.filter;

public enum FilterType {
    LOCAL_CONTENT,  REMOTE_CONTENT,  UNKNOWN_SOURCE
}
