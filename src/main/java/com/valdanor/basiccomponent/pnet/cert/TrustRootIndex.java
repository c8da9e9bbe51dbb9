/*
 * Pairs a trust manager with a reflected anchor-lookup method. findTrustAnchor invokes that method
 * and unwraps the TrustAnchor into its certificate. equals and hashCode combine both fields.
 */
package com.valdanor.basiccomponent.pnet.cert;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustRootIndex {
    private final Method findMethod;
    private final X509TrustManager trustManager;

    TrustRootIndex(X509TrustManager trustManager, Method findMethod) {
        this.findMethod = findMethod;
        this.trustManager = trustManager;
    }

    public X509Certificate findTrustAnchor(X509Certificate cert) {
        X509Certificate anchor = null;
        try {
            // The reflected method runs on the wrapped manager; a null TrustAnchor means no anchor
            // is known for cert.
            TrustAnchor trustAnchor = (TrustAnchor) findMethod.invoke(trustManager, cert);
            if (trustAnchor != null) {
                anchor = trustAnchor.getTrustedCert();
            }
        } catch (IllegalAccessException e) {
            // An access failure is raised as an AssertionError rather than returned as a missing
            // anchor.
            throw new AssertionError(e);
        } catch (InvocationTargetException ignored) {
        }
        // Null both when the lookup found nothing and when the invoked method threw.
        return anchor;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TrustRootIndex)) {
            return false;
        }
        TrustRootIndex that = (TrustRootIndex) other;
        boolean equals = this.trustManager.equals(that.trustManager) && this.findMethod.equals(that.findMethod);
        return equals;
    }

    @Override
    public int hashCode() {
        // Mixes the hash codes of the same two fields that equals compares, so equal indexes hash
        // alike.
        return NullSafeOps.safeObjectHashCode(trustManager) + 31 * this.findMethod.hashCode();
    }
}
