package com.uxcam.internals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class RegexFilter {
    public final List strings;
    public final ArrayList patterns;

    public RegexFilter(List list, List strings) {
        this.strings = strings;
        this.patterns = new ArrayList();
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            Object o = iterator.next();
            String pattern = (String)o;
            // Each entry must be a String. Matching ignores case, and an invalid pattern throws
            // PatternSyntaxException here.
            this.patterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
        }

    }
}
