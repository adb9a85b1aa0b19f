// Stand-in for the sticky-headers library (not served): hands the layout manager the items of the list.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

public interface StickyHeaderHandler {

    List<?> getAdapterData();
}
