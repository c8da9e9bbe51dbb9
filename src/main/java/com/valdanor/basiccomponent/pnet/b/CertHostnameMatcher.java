/*
 * Checks whether a host name or IP literal is covered by an X.509 certificate's subject
 * alternative names. verify picks a path by syntax. Strings the loose IP pattern accepts are
 * compared as text against iPAddress entries. Everything else is lowercased and matched against
 * each dNSName entry, either exactly or by a single-label wildcard. getSubjectAltNames is the only
 * place the certificate is read, and it yields an empty list when there is no such extension or it
 * cannot be parsed, so either path then returns false.
 */
package com.valdanor.basiccomponent.pnet.b;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CertHostnameMatcher {
    /**
     * volatile so the double-checked lazy initialisation in getInstance publishes a fully
     * constructed object to other threads.
     */
    private static volatile CertHostnameMatcher instance;

    private static final Pattern ipPattern = Pattern.compile(
            "([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private CertHostnameMatcher() {
    }

    public static CertHostnameMatcher getInstance() {
        // The unlocked check keeps the common path lock-free, and the second check inside the lock
        // stops two racing first callers from each creating an instance.
        if (instance == null) {
            synchronized (CertHostnameMatcher.class) {
                if (instance == null) {
                    instance = new CertHostnameMatcher();
                }
            }
        }
        return instance;
    }

    private static boolean isIpAddress(String hostname) {
        return ipPattern.matcher(hostname).matches();
    }

    /**
     * Entries are compared as plain text ignoring case, so an upper-case IPv6 entry still matches
     * a lower-case query.
     */
    private boolean matchesIpAddress(String ipAddress, final X509Certificate cert) {
        List<String> ipAltNames = getSubjectAltNames(cert, ALT_IPA_NAME);
        int size = NullSafeOps.safeListSize(ipAltNames);
        for (int i = 0; i < size; i++) {
            if (NullSafeOps.safeStringEqualsIgnoreCase(ipAddress, (String) NullSafeOps.safeListGet(ipAltNames, i))) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesDnsName(String hostname, final X509Certificate cert) {
        // Lowercasing with a fixed locale here pairs with the lowercasing of each certificate
        // entry in matchesDomain, so the comparison ignores case whatever the device locale is.
        hostname = hostname.toLowerCase(Locale.US);
        Iterator iterator = NullSafeOps.safeIterator(getSubjectAltNames(cert, ALT_DNS_NAME));
        while (iterator.hasNext()) {
            if (matchesDomain(hostname, (String) iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * These are the type tags X509Certificate.getSubjectAlternativeNames puts in the first element
     * of each entry: 2 for a dNSName and 7 for an iPAddress, each with its string value in the
     * second element.
     */
    private static final int ALT_DNS_NAME = 2;
    private static final int ALT_IPA_NAME = 7;

    /**
     * Keeps only entries whose tag equals type, skipping null entries, entries with fewer than two
     * elements, and entries with a null tag or value, in the order the certificate lists them.
     */
    private static List<String> getSubjectAltNames(X509Certificate cert, int type) {
        List<String> result = new ArrayList<>();
        try {
            Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            Iterator iterator = subjectAltNames.iterator();

            while (iterator.hasNext()) {
                List<?> altName = (List) iterator.next();
                if (altName != null) {
                    if (NullSafeOps.safeListSize(altName) >= 2) {
                        Integer altNameType = (Integer) NullSafeOps.safeListGet(altName, 0);
                        if (altNameType != null) {
                            if (UnboxGuard.unboxInteger(altNameType) == type) {
                                String value = (String) NullSafeOps.safeListGet(altName, 1);
                                if (value != null) {
                                    result.add(value);
                                }
                            }
                        }
                    }
                }
            }

            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Both arguments must be non-null and non-empty, and must neither start with a dot nor end
     * with two dots; otherwise the result is false.
     */
    private boolean matchesDomain(String hostname, String domain) {
        if (hostname != null) {
            if (NullSafeOps.safeStringLength(hostname) == 0) {
                return false;
            } else if (!hostname.startsWith(".") && !hostname.endsWith("..")) {
                if (domain != null) {
                    if (NullSafeOps.safeStringLength(domain) == 0) {
                        return false;
                    } else if (!domain.startsWith(".") && !domain.endsWith("..")) {
                        // Appending a trailing dot to both sides makes "example.com" and
                        // "example.com." compare equal and gives the wildcard suffix a fixed end.
                        if (!hostname.endsWith(".")) {
                            hostname = hostname + ".";
                        }

                        if (!domain.endsWith(".")) {
                            domain = domain + ".";
                        }

                        domain = domain.toLowerCase(Locale.US);
                        if (!domain.contains("*")) {
                            return NullSafeOps.safeStringEquals(hostname, domain);
                        } else if (domain.startsWith("*.") && domain.indexOf('*', 1) == -1) {
                            if (NullSafeOps.safeStringLength(hostname) < NullSafeOps.safeStringLength(domain)) {
                                return false;
                            } else if (NullSafeOps.safeStringEquals("*.", domain)) {
                                return false;
                            } else {
                                String suffix = SafeOperations.safeSubstring(domain, 1);
                                if (!hostname.endsWith(suffix)) {
                                    return false;
                                } else {
                                    // Example: host "api.example.com." against "*.example.com."
                                    // leaves the suffix ".example.com." and a prefixLength of 3;
                                    // "api" holds no dot, so it matches. "a.b.example.com." also
                                    // gives a prefixLength of 3, but finds a dot at index 1 and
                                    // fails.
                                    int prefixLength = NullSafeOps.safeStringLength(hostname) - NullSafeOps.safeStringLength(suffix);
                                    // the wildcard may only cover a single label
                                    return prefixLength <= 0 || hostname.lastIndexOf('.', prefixLength - 1) == -1;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null hostname makes the pattern matcher throw before either path runs.
     */
    public boolean verify(String hostname, X509Certificate cert) {
        return isIpAddress(hostname) ? this.matchesIpAddress(hostname, cert) : this.matchesDnsName(hostname, cert);
    }
}
