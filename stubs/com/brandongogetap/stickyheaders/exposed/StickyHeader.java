// Stand-in for the sticky-headers library (not served): marks the list items that are section headers.
package com.brandongogetap.stickyheaders.exposed;

public interface StickyHeader {
}
