// Stand-in for the engine's collection URI parameters: file name filters.
package net.sf.saxon.functions;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class URIQueryParameters {
    public static FilenameFilter makeGlobFilter(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return new RegexFilter(Pattern.compile(sb.toString()));
    }

    public static class RegexFilter implements FilenameFilter {
        private final Pattern pattern;

        public RegexFilter(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean accept(File dir, String name) {
            return new File(dir, name).isDirectory() || matches(name);
        }

        public boolean matches(String name) {
            return pattern.matcher(name).matches();
        }
    }
}
