/*
 * Holds a named item with title, value, selection flag and children; items sort by name, ignoring
 * case.
 */
package com.a.a;

import java.util.List;

final class CaseInsensitiveItem implements Comparable {
    public String name;
    public String title;
    public String value;
    public boolean selected;
    public List children;

    @Override
    public final int compareTo(Object value) {
        CaseInsensitiveItem ci = (CaseInsensitiveItem)value;
        return this.name.compareToIgnoreCase(ci.name);
    }
}
