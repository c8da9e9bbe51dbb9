/*
 * Builds a verified path from a server's leaf certificate to a trust anchor of the given trust
 * manager. The singleton captures, through reflection, a trust-manager method that finds the
 * anchor for a certificate. checkCertificateChain walks upward from the leaf. At each step it
 * first asks that index for an anchor, and otherwise searches the remaining presented certificates
 * for one whose key verifies the current certificate. It returns the ordered path or throws
 * SSLPeerUnverifiedException.
 */
package com.valdanor.basiccomponent.pnet.cert;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public class PnetCertificateChainChecker {
    private static volatile PnetCertificateChainChecker instance = null;

    /**
     * The trust manager is used only by the first call; later calls return the existing checker
     * whatever argument they pass.
     */
    public static PnetCertificateChainChecker getInstance(X509TrustManager trustManager) {
        if (instance == null) {
            synchronized (PnetCertificateChainChecker.class) {
                if (instance == null) {
                    instance = new PnetCertificateChainChecker(trustManager);
                }
            }
        }
        return instance;
    }

    private final TrustRootIndex trustRootIndex;

    private PnetCertificateChainChecker(X509TrustManager trustManager) {
        trustRootIndex = buildTrustRootIndex(trustManager);
    }

    /**
     * The issuer and subject names must match before the costlier signature check runs. Any
     * verification failure yields false rather than throwing.
     */
    private boolean isSignedBy(X509Certificate certificate,
                               X509Certificate signingCert) {
        if (!certificate.getIssuerDN().equals(signingCert.getSubjectDN())) {
            return false;
        }
        try {
            certificate.verify(signingCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }


    public TrustRootIndex buildTrustRootIndex(X509TrustManager trustManager) {
        TrustRootIndex result = null;
        try {
            // getDeclaredMethod searches only the trust manager's concrete class. If the method is
            // absent the index is null, and every later check throws.
            Method method = trustManager.getClass().getDeclaredMethod("findTrustAnchorByIssuerAndSignature", X509Certificate.class);
            method.setAccessible(true);
            result = new TrustRootIndex(trustManager, method);
        } catch (NoSuchMethodException e) {
            Logger.e("PnetCertificateChainChecker", "buildTrustRootIndex:e:%s", e.getMessage());
        }
        return result;
    }

    public List<Certificate> checkCertificateChain(List<Certificate> chain) throws SSLPeerUnverifiedException {
        if (trustRootIndex == null) {
            throw new SSLPeerUnverifiedException("Failed because trustRootIndex is null ");
        }
        // The chain is copied, so removals leave the caller's list intact. The first element is
        // taken as the leaf, and an empty chain makes removeFirst throw NoSuchElementException.
        Deque<Certificate> queue = new ArrayDeque<>(chain);
        List<Certificate> result = new ArrayList<>();
        result.add(queue.removeFirst());
        // Caps the walk at nine steps; a path that needs more ends in the "too long" exception.
        final int MAX_SIGN = 9;

        boolean foundTrustRoot = false;
        followUp:
        for (int c = 0; c < MAX_SIGN; c++) {
            X509Certificate toVerify = (X509Certificate) NullSafeOps.safeListGet(result, NullSafeOps.safeListSize(result) - 1);

            X509Certificate trustedCert = trustRootIndex.findTrustAnchor(toVerify);
            if (trustedCert != null) {
                // A leaf that is itself an anchor is not appended twice. At later positions the
                // anchor is always appended.
                if (NullSafeOps.safeListSize(result) > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }
                // A self-signed anchor ends the path. Otherwise the loop continues from that
                // anchor to look for its own issuer.
                if (isSignedBy(trustedCert, trustedCert)) {
                    return result;
                }
                foundTrustRoot = true;
                continue;
            }


            Iterator<Certificate> it = queue.iterator();
            while (it.hasNext()) {
                X509Certificate issuer = (X509Certificate) it.next();
                // Candidates are tried in presented order. The match is removed from the queue so
                // it cannot be used twice.
                if (!isSignedBy(toVerify, issuer)) {
                    continue;
                }
                it.remove();
                result.add(issuer);
                continue followUp;
            }
            // When no remaining certificate signs the current one, the walk fails if no anchor was
            // reached. Otherwise it returns the path ending at a non-self-signed anchor. For
            // example, [leaf, intermediate] becomes [leaf, intermediate, root] when the
            // intermediate's anchor is a self-signed root.
            if (!foundTrustRoot) {
                throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
            }
            return result;

        }
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
    }
}
