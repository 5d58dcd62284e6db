package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * JCE framework integrity verifier.
 */
final public class JCEVerifierImpl extends JCEVerifier
{

    // Trusted root certificates, decoded from rootCertHex
    private final X509Certificate[] trustedRoots;

    // Hex-encoded trusted root certificates.
    private static final String[] rootCertHex = {
        "308203c03082037ea003020102020101300b06072a8648ce3804030500308190310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e67311c301a060355040313134a434520436f6465205369676e696e67204341301e170d3030303431323037303030305a170d3036303431323037303030305a308190310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e67311c301a060355040313134a434520436f6465205369676e696e67204341308201b73082012c06072a8648ce3804013082011f02818100ebaf37041eca511e695db0f28ff6b5491fc6a49905d729bf74b76af519d81ee41bf80a019a98ff70abe24a56866c53b3fce1c8818c31f0c4f3b08be67006ecf76968db834c7229892936175c3b4a07a020022a4697511d70c808180bce0c6e9b76f705e3e7fbd36179e1609a248d0695833c5120e130cf385782a61a720dced3021500842545e1bab9a962ab79e85b30b8896b1bff7b7502818100abc9747b74efee42b56a534d3bdd90067268910f0ba429762e553bd5ae4d655c7e2a3a04a667a6d071aaa5d7b7e2c1720da4d1aa1e92544c200009a2b00941193300b2c35cae42f8b18bca7c96d8107f37445baacc78c8d77276376b4099a85566faa8031e8b4a110269cb4cb825061ca077d2c9acd23de90a10fa7670b7fbdc038184000281802d09985cacb89cc7997eee20192a3490f9d7ababaedd6b72950d66f8ef278f44b2ed2844c7feafb0a6276f006745825b07a856563bd22951615e6939d72e747712cf194af52dc8cb7261c44e6ffa47433f14bbfabc186628c2d9668b7a2d2fc260924b14fe583e217f6862be6c4849f9a04b5e859d1910f91545511b71d4f70ba3663064301106096086480186f8420101040403020007300f0603551d130101ff040530030101ff301f0603551d2304183016801465e2f486c9d34ef0914e58a26af5d8785a9ac1a6301d0603551d0e0416041465e2f486c9d34ef0914e58a26af5d8785a9ac1a6300b06072a8648ce3804030500032f00302c0214249f02c3fb31d5913bf97e566f96df640a0498b402146e7984a7ee68a302723163db43ab08ec4def163a",
        "308203c03082037ea003020102020110300b06072a8648ce3804030500308190310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e67311c301a060355040313134a434520436f6465205369676e696e67204341301e170d3031303432353037303030305a170d3230303432353037303030305a308190310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e67311c301a060355040313134a434520436f6465205369676e696e67204341308201b73082012c06072a8648ce3804013082011f02818100ebaf37041eca511e695db0f28ff6b5491fc6a49905d729bf74b76af519d81ee41bf80a019a98ff70abe24a56866c53b3fce1c8818c31f0c4f3b08be67006ecf76968db834c7229892936175c3b4a07a020022a4697511d70c808180bce0c6e9b76f705e3e7fbd36179e1609a248d0695833c5120e130cf385782a61a720dced3021500842545e1bab9a962ab79e85b30b8896b1bff7b7502818100abc9747b74efee42b56a534d3bdd90067268910f0ba429762e553bd5ae4d655c7e2a3a04a667a6d071aaa5d7b7e2c1720da4d1aa1e92544c200009a2b00941193300b2c35cae42f8b18bca7c96d8107f37445baacc78c8d77276376b4099a85566faa8031e8b4a110269cb4cb825061ca077d2c9acd23de90a10fa7670b7fbdc038184000281802d09985cacb89cc7997eee20192a3490f9d7ababaedd6b72950d66f8ef278f44b2ed2844c7feafb0a6276f006745825b07a856563bd22951615e6939d72e747712cf194af52dc8cb7261c44e6ffa47433f14bbfabc186628c2d9668b7a2d2fc260924b14fe583e217f6862be6c4849f9a04b5e859d1910f91545511b71d4f70ba3663064301106096086480186f8420101040403020007300f0603551d130101ff040530030101ff301f0603551d2304183016801465e2f486c9d34ef0914e58a26af5d8785a9ac1a6301d0603551d0e0416041465e2f486c9d34ef0914e58a26af5d8785a9ac1a6300b06072a8648ce3804030500032f00302c02142af7cf3c975df978b608d741b4d90d454ce4b49c021445cd75690e21fa1dd6b329b2e9f7331d33fdfc49",
        "30820337308202f5a00302010202043925b99b300b06072a8648ce38040305003060310b300906035504061302555331183016060355040a130f49424d20436f72706f726174696f6e31193017060355040b131049424d20436f6465205369676e696e67311c301a060355040313134a434520436f6465205369676e696e67204341301e170d3030303531393231353931395a170d3036303531383231353931395a3069310b300906035504061302555331183016060355040a130f49424d20436f72706f726174696f6e31193017060355040b131049424d20436f6465205369676e696e67312530230603550403131c4a434520436f6465205369676e696e67202d204672616d65776f726b308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a0381850002818100900d213784c3601f6e2cb48c576c7165c2b11ff1327452b4aec37c2b6f5edf6d4ec5cd1581ff2a9eebb8763c7d3d85ce9292008562d3e0126c5140d826e24b81803b02a515b0a685e87a9f473fbdc54984425d30a53c14724d32f18f57103919821df9990e2073e4b0ec33c8014bf705974981e6c066fc300c9082cdfeb7c031a3323030300f0603551d0f0101ff04050303068000301d0603551d0e04160414232c65101e59eab8a3139ac48e7e0bdb9ef44371300b06072a8648ce3804030500032f00302c0214083a7700a7ccf998b5666778a0d659cb74682ead021433041eb5f9206aba85dbdb942ee2d29166f56e9d"
    };

    // Code-signer certificate used for the self-integrity check, decoded from signerCertHex
        private final X509Certificate[] signerCerts = new X509Certificate[signerCertHex.length];
        /**
         * This static array is initialized at class load, before the instance field above uses its
         * length. Only index 0 is ever decoded.
         */
        private final static String[] signerCertHex = new String[] {
            "308203b13082036fa00302010202020109300b06072a8648ce3804030500308190310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e67311c301a060355040313134a434520436f6465205369676e696e67204341301e170d3031313131323133353731345a170d3036313131363133353731345a3056311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e673110300e06035504031307456e7472757374308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a0381850002818100975a94a3ce6fd0a28cc9538b922c7bc739b34c7f5a00cdebbc08d25866604a8d9dc5e594c2d61edc614c3dc9496474567242af495cfc540b81f3dc1cd0be4cf8f37f5369ebe2f6290fca5e5153e326726c0469adf9abf89ce58b3f4fd29d73fdfb28b15b2c5533805318b99053c5cfab7deafc5f22b130dd2c89ca966bd2a13aa3818f30818c301106096086480186f8420101040403020410300e0603551d0f0101ff0404030205e0301d0603551d0e04160414e3b74e46fd0a6f7b90d0e2e0b3642ea74f689309301f0603551d2304183016801465e2f486c9d34ef0914e58a26af5d8785a9ac1a630270603551d110420301e811c426c616b652e5375746865726c616e6440656e74727573742e636f6d300b06072a8648ce3804030500032f00302c02140e9d30b9ac3229577129dd67376b79804ad3224b02147eaa9b729200e92a9d681e34057b50685efe1084"
        };

        // Names of important Toolkit classes -- self-integrity check runs on these
        private final static String[] integrityClassNames = new String[] {
                    "com/solrator/toolkit/security/provider/Entrust.class",
                    "iaik/security/cipher/PbeWithSHAAnd3_KeyTripleDES_CBC.class",
                    "iaik/pkcs/pkcs8/EncryptedPrivateKeyInfo.class",
                    "com/solrator/toolkit/ssl/EntrustChainVerifier.class",
                    "com/solrator/toolkit/roaming/speke/SPEKEPrivateKey.class"
        };

        // JAR file path name of an important JCE class resource.
        private final static String cipherClassFile = "javax/crypto/Cipher.class";

        /**
         * Both flags are static and shared by every instance. They are set only after a check
         * fully succeeds, so a failed check is retried on the next call.
         */
        private static boolean jceVerified = false;
        private static boolean integrityChecked = false;

        /**
         * Verify that each jar entry is signed by a trusted signer.
         * 
         * @param file is the JAR file to verify.
         * 
         * @exception SecurityException is thrown if file is not completely signed (all entries
         *			outside META-INF not signed) or an entry is not signed by a trusted signer.
         *			This exception is also thrown if any jar entry has a signature
         *			that does not verify.
         * 
         */
        private void verifyJarSignatures(JarFile file) throws CertificateException, IOException
        {
            boolean isTrustedSigner;
                    
            // Entries are kept so the second pass checks signers only after every entry has been
            // read. Checking during the first pass would see null certificates.
            Vector jar_entries = new Vector();
            
            // A jar with no manifest has no signatures at all, so it is rejected before any entry
            // is read.
            if (file.getManifest() == null) {
                throw new SecurityException("The JCE framework is not signed");
            }
            if (DEBUG) {
                System.out.println("Ensuring all jar entries' signatures verify correctly...");
            }
            byte[] buf = new byte[8192];
            Enumeration e = file.entries();
            
            // Force the JarEntry to generate signers            
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry)e.nextElement();
                if (TRACE_LEVEL > 1) {
                          System.out.println(
                            new StringBuffer("reading: \"").append(je.toString()).append("\"").toString());
                }
                jar_entries.addElement(je);
                InputStream is = file.getInputStream(je);
                // Each entry must be read to the end before getCertificates() returns its signers.
                // Reading also checks the entry's digest against the manifest, and a mismatch
                // throws SecurityException here.
                try {
                    for (int n = 0; (n = is.read(buf, 0, buf.length)) != -1; ) {
                        // need to read entire entry
                    }
                }
                finally {
                    is.close();
                }
            }
            
            //  Check the fully populated Jar entry signer.
            e = jar_entries.elements();
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry)e.nextElement();
                // Directory entries carry no signers and would otherwise fail the unsigned-entry
                // check below.
                if (je.isDirectory())
                    continue;
                Certificate[] certChain = je.getCertificates();
                if (certChain == null || certChain.length == 0) {
                    // Only entries under META-INF may be unsigned.
                    if (!je.getName().startsWith("META-INF")) {
                        throw new SecurityException("The JCE framework contains at least one unsigned class file -- " 
                            + je.getName());
                    }                                            
                } 
                else {    
                    // Examine the certificate chain of the signer.
                    Certificate[] cert_chain = collapseChain(certChain);
                    // One trusted certificate among the collapsed chains is enough for the entry
                    // to pass, even if other signers are not trusted.
                    isTrustedSigner = false;
                    for (int i = 0; i < cert_chain.length; i++) {
                        // Check if one of the certs in the chain is trusted.
                        if (isTrustedSigner((X509Certificate)cert_chain[i])) {
                            isTrustedSigner = true;
                            break;
                        }
                    }                        
                    if (!isTrustedSigner) {
                        throw new SecurityException("The JCE framework is not signed by a trusted signer");
                    }                                    
                    if (TRACE_LEVEL  > 1) {
                        System.out.println(je.getName() + " is signed as expected.");
                    }
                }
            } // end of while loop.            
            
            if (DEBUG) {
                System.out.println(new StringBuffer("JCE VERIFIED: ").append(file.getName()).toString());
            }
        }

        /**
         * Verify the JCE framework jar file.
         * 
         * @param obj object whose class loader is used to locate the JCE framework.
         */
        public final synchronized void verifyJCEJar(Object obj)
        {
            if (DEBUG) {
                System.out.println(new StringBuffer("Entering JCEVerifierImpl.verifyJCEJar() for: ")
                        .append("\"").append(obj.getClass().getName()).append("\"").toString());
            }

            // Set by any instance, this skips verification for all later callers.
            if (jceVerified) {
                if (DEBUG) {
                    System.out.println("JCE was already verified or verification was not required");
                }                
                return;
            }

            // A null first slot means this instance has not yet decoded its roots. The same load
            // also fills signerCerts[0].
            if (trustedRoots[0] == null) {
                loadTrustedRoots();
            }

            try {
                // A Cipher class with a code source comes from a separately installed JCE
                Class c = Class.forName ("javax.crypto.Cipher");
                // A null code source means Cipher came with the JDK, which is not verified. Any
                // other source is checked as a separate jar.
                if (c.getProtectionDomain().getCodeSource() != null) {
                    if (DEBUG) {
                        System.out.println("It's a JCE -- verify it.");
                    }
                    // The JCE is located through obj's class loader, not Cipher's.
                    verifyJceFramework(obj);
                }
                else {
                    // The JCE is part of the JDK itself and is not verified.
                    if (DEBUG) {
                        System.out.println("It's JDK 1.4 framework -- do not need to verify it.");
                    }                    
                }
            }
            catch (ClassNotFoundException ce) {
                throw new SecurityException("Cannot verify JCE extension: " + ce);
            }
            // Reached only when no exception was thrown, so failures leave the flag false.
            jceVerified = true;
            if (DEBUG) {
                System.out.println("Leaving JCEVerifierImpl.verifyJCEJar()");
            }            
        }
        
        /**
         * Resolve from a jar resource URL to a jar file URL.
         * For example: to get to jar:file:/lib/jce.jar!/ from jar:file:/lib/jce.jar!/javax/crypto/Cipher.class
         * @param url is a jar resource.
         * 
         */
        private final synchronized URL resolveJarUrl(URL url) throws MalformedURLException
        {   
            if (url == null) {
                throw new MalformedURLException("No URL was provided");
            }

            URL jar_file_url = null;
            String jceStr = url.toString();
            
            // The last ".jar!/" is used, so with several, everything before the final one becomes
            // the jar file URL. A URL without one fails with SecurityException, not
            // MalformedURLException.
            int jar_index = jceStr.lastIndexOf(".jar!/");
            if (jar_index == -1) {
                throw new SecurityException("Invalid jar file URL -- " + jceStr);
            }
        
            //  Only get the jar file URL which jarverifier needed.
            jar_file_url = new URL(jceStr.substring(0, jar_index + 5 + 1));
            // Worked example: for "jar:file:/lib/jce.jar!/javax/crypto/Cipher.class", jar_index is
            // 17, so jar_file_url is the first 23 characters, "jar:file:/lib/jce.jar!/". This line
            // takes characters 4 to 20, "file:/lib/jce.jar", dropping the 4-character "jar:"
            // prefix and the "!/" suffix. It assumes the URL starts with exactly "jar:".
            String real_url_string = jar_file_url.toString().substring(4, jar_index + 5 - 1);
            URL real_url = new URL(real_url_string);
            // For the example above, the protocol is "file".
            String protocol = real_url.getProtocol();

            // Only jar files on the local file system are accepted.
            if (!protocol.equalsIgnoreCase("file")) {
                throw new SecurityException(jar_file_url.toString() + " must be deployed " +
                                    "as an installed extension or on the class path");
            }
            return jar_file_url;    
        }
        
        /**
         * Check to see if the certificate corresponds to a trusted certificate.
         */
        private boolean isTrustedSigner(X509Certificate cert)
        {            
            // The null check covers only this trace output. The loops below dereference cert
            // unconditionally.
            if (TRACE_LEVEL > 4 && cert != null) {
                try {
                    System.out.println("Certificate: \n" + cert.toString() + "\n\n");
                    // A DER encoding starts with 0x30, so the BigInteger is positive and its hex
                    // form matches the encoded bytes. It is printed 64 hex digits per line.
                    BigInteger key = new BigInteger(cert.getEncoded());
                    String bigIntStr = key.toString(16);
                    for (int i = 0; i < bigIntStr.length(); i++) {
                        System.out.print(bigIntStr.charAt(i));
                        if ((i + 1) % 64 == 0) {
                            System.out.println();
                        }
                    }
                    System.out.println();
                }
                catch (CertificateEncodingException e) {
                }
            }

            // Check whether the certificate itself is trusted.
            for (int i = 0; i < trustedRoots.length; i++) {
                // The subject comparison is a cheap filter. Only a full equals() on the encoded
                // certificate counts as a match.
                if (cert.getSubjectDN().equals(trustedRoots[i].getSubjectDN())) {
                    if (cert.equals(trustedRoots[i])) {
                        return true;
                    }
                }
            }

            // Check whether the certificate is issued by a trusted root.
            for (int i = 0; i < trustedRoots.length; i++) {
                // The certificate is accepted if any root with a matching subject verifies its
                // signature. A failed verify is ignored and the next root is tried.
                if (cert.getIssuerDN().equals(trustedRoots[i].getSubjectDN())) {
                    try {
                        cert.verify(trustedRoots[i].getPublicKey());
                        return true;
                    }
                    catch (Exception e) {
                    }
                }
            }

            // Reached when the certificate neither equals a root nor is signed by one.
            return false;
        }

        /**
         * Load the trusted roots and the code-signer certificate.
         */
        private synchronized void loadTrustedRoots()
        {
            InputStream bais = null;
            CertificateFactory fac = null;

            
            try {            
                fac = CertificateFactory.getInstance("X.509");
                if (DEBUG)  {
                    System.out.println(fac.getProvider());
                }
            }
            catch (Exception exc) {
                // A missing X.509 factory is reported as a RuntimeException rather than a
                // SecurityException.
                throw new RuntimeException("Can't even get a CertificateFactory: " + exc);
            }

            ByteArray roots_ba = null;
            roots_ba = new ByteArray();

            // trustedRoots[i] matches rootCertHex[i]. Both arrays have the same length, set in the
            // constructor.
            for (int i = 0; i < rootCertHex.length; i++) {
                // Convert from hex to binary encoded format.
                roots_ba.fromHexString(rootCertHex[i]);
                byte [] rootCert_bytes = roots_ba.getArray();
                bais = null;
                Certificate roots = null;
                try {
                    bais = new ByteArrayInputStream(rootCert_bytes);
                    roots = fac.generateCertificate(bais);
                }
                catch (CertificateException se) {
                    // Any root that fails to decode stops the load. The roots decoded before it
                    // stay in place.
                    throw new SecurityException("Cannot initialize embedded code signer root certificates: " + se);
                }
                trustedRoots[i] = (X509Certificate)roots;
                if (TRACE_LEVEL > 3) {
                    System.out.println("\nTrusted cert: " + i);
                    System.out.println("Serial number: " + trustedRoots[i].getSerialNumber());
                    System.out.println("Issuer: " + trustedRoots[i].getIssuerDN());
                    System.out.println("Subject: " + trustedRoots[i].getSubjectDN());
                    System.out.println("\nCertificate: \n" + trustedRoots[i].toString() + "\n");
                }
            }
 
            // Only the single embedded signer certificate is decoded, into slot 0.
            roots_ba.fromHexString(signerCertHex[0]);        
            try {
                bais = new ByteArrayInputStream(roots_ba.getArray());
                signerCerts[0] = (X509Certificate)fac.generateCertificate(bais);
            }
            catch (CertificateException se) {
                throw new SecurityException("Cannot initialize Entrust's embedded code-signer certificate: " + se);
            }
        }        
           
        /**
         * Special method that collapses a certificate chain into a minimal 
         * set of certificates needed to verify the entire chain.  Getting rid
         * of the extraneous certificates allows the toolkit signer check to
         * execute more quickly.
         */
        private Certificate[] collapseChain(Certificate[] chain) 
        {
            // chain must hold at least one certificate, or adding the last element throws
            // ArrayIndexOutOfBoundsException. The only caller passes a non-empty array. A
            // certificate is dropped when the next one's subject equals its issuer and the next
            // one's key verifies it, so only the topmost certificate of each signer's run is kept.
            // A chain whose names link but whose signature does not verify is refused. For
            // example, [A, CA1, B, CA2] collapses to [CA1, CA2] when B's subject differs from
            // CA1's issuer.
            Vector new_certs = new Vector(3);
                        
            // Have to test each certificate's subject
            for (int i = 0; i < chain.length - 1; i++) {
            	// Every certificate in the chain is cast to X509Certificate, so a non-X.509
            	// certificate throws ClassCastException.
            	X509Certificate next = (X509Certificate)chain[i+1];
            	X509Certificate cur = (X509Certificate)chain[i];
            	
            	// we don't need to add it if the next cert's subject is 
            	// the same as this cert's issuer
                if (!next.getSubjectDN().equals(cur.getIssuerDN())) {
                    new_certs.addElement(chain[i]);
                }
                else {
                    try {
                        cur.verify(next.getPublicKey());
                    }
                    catch (Exception e) {
                        throw new SecurityException("The JCE framework is not signed by a trusted signer");
                    }
                }
            }
            // Always add the last element
            new_certs.addElement(chain[chain.length - 1]);
                       
            // Put the certs back into an array.
            Certificate[] new_chain = new Certificate[new_certs.size()];
            new_certs.copyInto(new_chain);
                        
            return new_chain;
        }
        
        /**
         * Verify the JCE framework.
         * @throws SecurityException if the JCE framework cannot be authenticated.
         */
        private final synchronized void verifyJceFramework(Object obj)
        {
            URL verifyUrl = null;
            JarFile jceJar = null;
            try {
                // Locate the JCE through the class loader of the given object.
                ClassLoader clsldr = null;
                Class cls = null;
                // obj must be non-null. Its class loader is what locates the JCE.
                cls = obj.getClass();
                
                if (DEBUG) {
                    System.out.println("Class: " + cls.getName());
                }                
                clsldr = cls.getClassLoader();
                
                // Then get the jar or zip file containing Cipher.class resource.
                if (DEBUG) {
                    System.out.println("Get the URL to the JCE...");
                }
                JceUrlAction url_action = new JceUrlAction(clsldr);        
                // The lookup runs under this class's own permissions rather than the caller's. A
                // null result means the Cipher resource was not found.
                URL cipherUrl = (URL)AccessController.doPrivileged(url_action);
                if (cipherUrl == null) {
                    throw new SecurityException("Cannot get the URL to the JCE framework.  " +
                            "Please ensure your application has privilege to read the JCE framework");
                }
                verifyUrl = resolveJarUrl(cipherUrl);
                if (DEBUG) {
                    System.out.println("URL to JCE jar: " + verifyUrl);
                }
            } 
            catch (Exception e) {
                // Every failure above, including the SecurityException from resolveJarUrl, is
                // rethrown as a new SecurityException.
                throw new SecurityException("Cannot authenticate the JCE framework" + e);
            }
            
            try {
                JceJarFileAction jar_action = new JceJarFileAction(verifyUrl);
                // Checked failures from opening the jar arrive wrapped in
                // PrivilegedActionException.
                jceJar = (JarFile)AccessController.doPrivileged(jar_action);
            } 
            catch (PrivilegedActionException pe) {
                throw new SecurityException("Cannot authenticate the JCE framework " + pe);
            }
            // Verify the JCE and ensure it is signed by a trusted signer.
            try {
                // Certificate, I/O and security failures are all reported as SecurityException.
                verifyJarSignatures(jceJar);
            } 
            catch (Exception e) {
                throw new SecurityException("Cannot authenticate JCE framework: " + e);
            }
            finally {
                try {
                    jceJar.close();
                }
                catch (IOException e) {
                }
            }
        }
        
        /**
         * Perform the self-integrity check on the Toolkit jar files located
         * through the class loader of the given object, verifying each
         * against the embedded code-signer certificate.  The check is done
         * only once.
         */
        public synchronized void checkIntegrity( Object cipher) {
            if (DEBUG) System.out.println("Starting self-integrity check...");
            
            // only do this check once, so carryover any previous results if possible
            if (integrityChecked) {
                if (DEBUG) System.out.println("Self-Integrity Check PASSED (checked previously).");
                return;
            }
                            
            // cipher must be non-null. Its class loader is used to find the jars.
            Class cls = cipher.getClass();
            if (DEBUG) { 
                System.out.println("Class: " + cls.getName());            
            }
            ClassLoader clsldr = cls.getClassLoader();
            
            // The action receives this verifier, so it can resolve jar URLs through
            // resolveJarUrlOf.
            IntegrityUrlsAction url_action = new IntegrityUrlsAction(clsldr, this);        
			URL[] integrityUrls = (URL[])AccessController.doPrivileged(url_action);
			
			// The first URL is the base jar and must be present. Later null slots are skipped.
			if (integrityUrls == null || integrityUrls[0] == null) {
			    throw new SecurityException("Self-Integrity Check FAILED. "
			         + "Could not even find the Toolkit base jar file");
			}
			
			// The signer certificate is decoded with the roots, here or in verifyJCEJar.
			if (signerCerts[0] == null) {
			    loadTrustedRoots();
			}
			
			IntegrityChecker checker = null;
			for (int i = 0; i < integrityUrls.length; i++) {
			    if (integrityUrls[i] == null) continue;
                if (DEBUG) { 
                    System.out.println("Performing self-integrity check: " + integrityUrls[i]);            
                }
                checker = new IntegrityChecker(integrityUrls[i]);
                
		        try {
			        // The first jar that fails stops the check, and integrityChecked stays false.
			        checker.verify(signerCerts[0]);
		        } 
		        catch(Exception e) {
			        throw new SecurityException("Self-Integrity Check FAILED: " + e);
		        }
			}
			
			if (DEBUG) System.out.println("Self-Integrity Check PASSED.");
			// Set only after every located jar has verified, so later calls return early.
			integrityChecked = true;
        }	        

        /**
         * Resolve a jar resource URL to its jar file URL using the given verifier.
         */
        static URL resolveJarUrlOf(JCEVerifierImpl verifier, URL url) throws MalformedURLException
        {
            // Lets helper classes in this package reach the private resolveJarUrl.
            return verifier.resolveJarUrl(url);
        }

        /**
         * Names of the Toolkit classes covered by the self-integrity check.
         */
        static String[] getIntegrityClassNames()
        {
            // Returns the shared array itself, not a copy, so changes by a caller affect every
            // later check.
            return integrityClassNames;
        }

        public JCEVerifierImpl()
        {
            // Slots stay null until loadTrustedRoots runs. verifyJCEJar uses a null first slot as
            // the "not loaded" marker.
            trustedRoots = new X509Certificate[rootCertHex.length];
        }

}
