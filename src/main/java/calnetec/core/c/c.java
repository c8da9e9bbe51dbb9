package calnetec.core.c;

import java.util.List;

/**
 * What one download connection went through, for the download report: a is the url asked, b the
 * CDN hosts tried.
 */
public class c {
    public String a;
    public List<String> b;
}
