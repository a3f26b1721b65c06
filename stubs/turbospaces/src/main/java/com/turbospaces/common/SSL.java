// Stand-in for the vendor's com.turbospaces.common.SSL (not served by any registry): adds trusted
// certificates to a key store.
package com.turbospaces.common;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;

public final class SSL {
    private SSL() {
    }

    /**
     * Each certificate becomes a trusted entry, aliased by its subject (X.509) or by its position.
     */
    public static void addCertificates(KeyStore keyStore, Collection<Certificate> certificates) throws KeyStoreException {
        int i = 0;
        for (Certificate cert : certificates) {
            String alias = cert instanceof X509Certificate
                    ? ((X509Certificate) cert).getSubjectX500Principal().getName()
                    : "cert-" + i;
            keyStore.setCertificateEntry(alias, cert);
            i++;
        }
    }
}
