/*
 * Builds test material with Bouncy Castle: RSA key pairs, X.509 v3 certificates signed by a given
 * issuer key, and PKCS#12 files holding a key and its chain. The static block registers the BC
 * provider once, and every generator and key store here names that provider. Serial numbers come
 * from one shared counter.
 */
package com.lorvatix.util.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keys, certificates and .pfx files made for the tests with Bouncy Castle. */
public final class TestPki {

    /**
     * Starts at the current time and goes up by one per certificate, so each certificate issued in
     * one run gets a new serial.
     */
    private static long serial = System.currentTimeMillis();

    static {
        // Skipped when BC is already installed, so loading this class never adds a second
        // instance.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private TestPki() {
    }

    public static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    public static X509Certificate selfSigned(KeyPair pair, String dn) throws Exception {
        return issue(pair.getPublic(), dn, dn, pair.getPrivate());
    }

    /** A certificate for the subject key, signed SHA1withRSA by the issuer's key. */
    public static X509Certificate issue(PublicKey subject, String subjectDn, String issuerDn,
            PrivateKey issuerKey) throws Exception {
        return issue(subject, subjectDn, issuerDn, issuerKey, "SHA1withRSA");
    }

    public static X509Certificate issue(PublicKey subject, String subjectDn, String issuerDn,
            PrivateKey issuerKey, String sigAlg) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(serial++));
        generator.setIssuerDN(new X500Principal(issuerDn));
        generator.setSubjectDN(new X500Principal(subjectDn));
        // Valid from one day before now until a year ahead, so the certificate is valid as soon as
        // it is used.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        generator.setPublicKey(subject);
        generator.setSignatureAlgorithm(sigAlg);
        return generator.generate(issuerKey, "BC");
    }

    /** A .pfx holding the key with its chain, the key's certificate first. */
    public static File pfx(File dir, String name, PrivateKey key, String password,
            Certificate... chain) throws Exception {
        return pfx(KeyStore.getInstance("PKCS12", "BC"), dir, name, key, password, chain);
    }

    /** The same, written by the given key store. */
    public static File pfx(KeyStore store, File dir, String name, PrivateKey key,
            String password, Certificate... chain) throws Exception {
        // A key store must be loaded before use; loading from null creates an empty one.
        store.load(null, null);
        // The entry alias is always "key", and one password protects both the key entry and the
        // file.
        store.setKeyEntry("key", key, password.toCharArray(), chain);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            store.store(out, password.toCharArray());
        } finally {
            // Closed even when store throws.
            out.close();
        }
        return file;
    }
}
