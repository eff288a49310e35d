/*
 * Splits a URI string into scheme, authority, host, port, path, query and fragment fields, all set
 * once in the constructor. toString joins whichever fields are set back into text.
 */
package unnamed;

public final class UriParser {

    private String scheme;
    public String authority;
    public String path;
    public String query;
    public String fragment;
    public String host;
    public int    port = -1;

    public UriParser(String spec) {

        if(spec == null) {
            return;
        }

        int i = 0;
        final int limit = spec.length();
        if(limit == 0) {
            return;
        }

        // A colon followed by "//" sets the scheme and starts parsing at the slashes, and a colon
        // at the very end gives a scheme only. Any other colon, as in "host:80", leaves the scheme
        // unset, and the whole text is then parsed as a path.
        final int ind = spec.indexOf(':');
        if(ind != -1) {
            if(ind == limit-1) {
                scheme = spec.substring(0, ind);
                return;
            }
            if(ind < limit-2 && spec.charAt(ind+1) == '/' && spec.charAt(ind+2) == '/') {
                scheme = spec.substring(0, ind);
                i = ind+1;
            }
        }

        parse(spec, i, limit);
    }

    private void parse(final String spec, final int start, final int limit) {

        // Any space character rejects the whole input.
        if(spec.indexOf(32) != -1) {
            throw new IllegalArgumentException();
        }

        // j ends the authority, k ends the path and l ends the query; each moves left as '#', '?'
        // and '/' are found.
        int i = start;
        int j = limit;
        int k = limit;
        int l = limit;

        if(spec.startsWith("//", i)) {
            i += 2;
        }

        int ind;
        if((ind = spec.indexOf('#', i)) != -1) {
            l = k = j = ind++;
            if(ind < limit) {
                fragment = spec.substring(ind, limit);
            }
        }

        if(((ind = spec.indexOf('?', i)) != -1) && ind < l) {
            k = j = ind++;
            if(ind < l) {
                query = spec.substring(ind, l);
            }
        }

        // Without a leading "//", the path starts right at start, so no authority is set.
        if(i == start) {
            ind = i;
        }
        else {
            ind = spec.indexOf('/', i);
        }

        if(ind != -1 && ind < k) {
            j = ind;
            path = spec.substring(ind, k);
        }

        if(i >= j) {
            return;
        }

        authority = spec.substring(i, j);
        int m = authority.length();
        // A ']' marks a bracketed literal, so the port colon is searched only after it; "[::1]:80"
        // yields host "[::1]" and port 80.
        if((ind = authority.indexOf(']')) == -1) {
            ind = authority.indexOf(':');
        }
        else {
            ind = authority.indexOf(':', ind);
        }
        // For authority "Host:8080" the port becomes 8080 and the host "Host". A non-numeric port,
        // or one outside 1 to 65535, throws; an empty port leaves port at -1.
        if(ind != -1) {
            m = ind++;
            if(ind < authority.length()) {
                try {
                    port = Integer.parseInt(authority.substring(ind, authority.length()));
                }
                catch(NumberFormatException _ex) {
                    throw new IllegalArgumentException();
                }
                if(port <= 0 || port > 65535) {
                    throw new IllegalArgumentException();
                }
            }
        }

        if(m < 1) {
            return;
        }

        host = authority.substring(0, m);

        if(!Character.isDigit(host.charAt(0)) && host.charAt(0) != '[') {
            return;
        }
    }

    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        if(scheme != null) {
            sb.append(scheme);
            sb.append(':');
        }
        if(authority != null)  {
            sb.append('/');
            sb.append('/');
            sb.append(authority);
        }
        if(path != null) {
            sb.append(path);
        }
        if(query != null) {
            sb.append('?');
            sb.append(query);
        }
        if(fragment != null) {
            sb.append('#');
            sb.append(fragment);
        }
        return sb.toString();
    }
}
