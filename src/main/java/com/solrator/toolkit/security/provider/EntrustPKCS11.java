/*
 * Defines a JCA security provider that maps algorithm names to implementing class names for
 * digests, signatures, ciphers, key generators, key pair generators, key agreement, key factories,
 * algorithm parameters, secure random sources and a key store. Alg.Alias entries point alternative
 * names and dotted OID strings at a primary entry rather than at a class. Building an instance
 * also has process-wide side effects: it loads several iaik ASN.1 and X.509 classes, registers
 * certificate extension classes with X509Extensions by OID, and installs a default seed generator
 * class.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.x509.extensions.CertificateIssuer;
import com.solrator.toolkit.x509.extensions.EntrustVersInfo;
import com.solrator.toolkit.x509.extensions.HoldInstructionCode;
import com.solrator.toolkit.x509.extensions.InvalidityDate;
import com.solrator.toolkit.x509.extensions.KeyAttributes;
import com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;

import iaik.utils.Util;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.security.Provider;

public final class EntrustPKCS11 extends Provider {
   /**
    * Class caches filled lazily by the constructor; once a field is set, later instances reuse it
    * instead of calling loadClassByName again.
    */
   static Class seedGeneratorClass;
   static Class oldCRLDistributionPointsClass;
   static Class oldBasicConstraintsClass;
   static Class oldAuthorityKeyIdentifierClass;
   static Class keyAttributesClass;
   static Class entrustVersInfoClass;
   static Class issuingDistributionPointClass;
   static Class invalidityDateClass;
   static Class holdInstructionCodeClass;
   static Class certificateIssuerClass;

   /**
    * Turns a missing class into NoClassDefFoundError, an Error, so a class that cannot be found
    * makes provider construction fail instead of being skipped.
    */
   static Class loadClassByName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   public EntrustPKCS11() {
      // Lookups such as MessageDigest.getInstance(algorithm, providerName) find these entries
      // under the name given here, and only after an instance is added to the installed providers.
      super("Entrust", 1.01D, "Entrust Security Provider v1.01 for PKCS11");
      // Each key has the form Type.Algorithm and maps to a fully qualified class name, which the
      // JCA framework instantiates when that algorithm is requested.
      this.put("MessageDigest.MD5", "iaik.security.md.Md5");
      this.put("MessageDigest.SHA", "iaik.security.md.SHA");
      // An alias resolves to the primary name, so SHA-1 and SHA1 both yield the class registered
      // for SHA.
      this.put("Alg.Alias.MessageDigest.SHA-1", "SHA");
      this.put("Alg.Alias.MessageDigest.SHA1", "SHA");
      // Signature entries name implementation classes; the aliases below, including dotted OID
      // strings, route to the DSA and SHA/RSA entries.
      this.put("Signature.EntrustRawDSA", "com.solrator.toolkit.security.provider.EntrustRawDSAPKCS11");
      this.put("Alg.Alias.Signature.RawDSA", "EntrustRawDSA");
      this.put("Signature.DSA", "com.solrator.toolkit.security.provider.EntrustDSAPKCS11");
      this.put("Alg.Alias.Signature.SHA/DSA", "DSA");
      this.put("Alg.Alias.Signature.SHA-1/DSA", "DSA");
      this.put("Alg.Alias.Signature.DSS", "DSA");
      this.put("Alg.Alias.Signature.1.3.14.3.2.13", "DSA");
      this.put("Alg.Alias.Signature.1.3.14.3.2.27", "DSA");
      this.put("Alg.Alias.Signature.1.3.14.3.2.29", "DSA");
      this.put("Alg.Alias.Signature.1.2.840.10040.4.3", "DSA");
      this.put("Alg.Alias.Signature.SHAwithDSA", "DSA");
      this.put("Alg.Alias.Signature.SHA1withDSA", "DSA");
      this.put("Signature.SHA/RSA", "iaik.security.rsa.ShaRSASignature");
      this.put("Alg.Alias.Signature.SHA-1/RSA", "SHA/RSA");
      this.put("Alg.Alias.Signature.SHAWithRSA", "SHA/RSA");
      this.put("Alg.Alias.Signature.SHA1WithRSA", "SHA/RSA");
      this.put("Alg.Alias.Signature.SHAwithRSA", "SHA/RSA");
      this.put("Alg.Alias.Signature.SHA1withRSA", "SHA/RSA");
      this.put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA/RSA");
      // Provider.put replaces any earlier value for the same key, so this alias, also put among
      // the DSA entries above, ends up mapping to SHA/RSA.
      this.put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA/RSA");
      this.put("Signature.MD5/RSA", "iaik.security.rsa.Md5RSASignature");
      this.put("Alg.Alias.Signature.MD5WithRSA", "MD5/RSA");
      this.put("Alg.Alias.Signature.1.2.840.113549.1.1.4", "MD5/RSA");
      this.put("Alg.Alias.Signature.MD5withRSA", "MD5/RSA");
      this.put("Signature.MD2/RSA", "iaik.security.rsa.Md2RSASignature");
      this.put("Alg.Alias.Signature.MD2WithRSA", "MD2/RSA");
      this.put("Alg.Alias.Signature.MD2withRSA", "MD2/RSA");
      this.put("Alg.Alias.Signature.1.2.840.113549.1.1.2", "MD2/RSA");
      this.put("Signature.SSL/RSA", "iaik.security.rsa.SSLRSASignature");
      this.put("KeyPairGenerator.RSA", "com.solrator.toolkit.security.provider.RSAKeyPairGenerator");
      this.put("KeyPairGenerator.DSA", "iaik.security.dsa.DSAKeyPairGenerator");
      this.put("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");
      this.put("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12", "DSA");
      this.put("KeyPairGenerator.SPEKE", "com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator");
      this.put("KeyAgreement.SPEKE", "com.solrator.toolkit.roaming.speke.SPEKEKeyAgreement");
      // Cipher entries, and the KeyGenerator entries that follow, use the same name-to-class
      // scheme; their aliases let names like DES-CBC, 3DES and CAST5 reach the primary entries.
      this.put("Cipher.DES", "iaik.security.cipher.DES");
      this.put("Alg.Alias.Cipher.DES-CBC", "DES");
      this.put("Cipher.DESede", "iaik.security.cipher.TripleDES");
      this.put("Alg.Alias.Cipher.3DES", "DESede");
      this.put("Alg.Alias.Cipher.DES-EDE3", "DESede");
      this.put("Alg.Alias.Cipher.DES-EDE3-CBC", "DESede");
      this.put("Cipher.CAST128", "iaik.security.cipher.CAST128");
      this.put("Alg.Alias.Cipher.CAST5", "CAST128");
      this.put("Alg.Alias.Cipher.CAST", "CAST128");
      this.put("Cipher.RC2", "iaik.security.cipher.RC2");
      this.put("Alg.Alias.Cipher.RC2-CBC", "RC2");
      this.put("Cipher.RC4", "iaik.security.cipher.RC4");
      this.put("Cipher.PbeWithMD5AndDES_CBC", "iaik.security.cipher.PbeWithMD5AndDES_CBC");
      this.put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
      this.put("Cipher.PbeWithSHAAnd40BitRC2_CBC", "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");
      this.put("Cipher.RSA", "com.solrator.toolkit.security.provider.RSAPKCS11");
      this.put("KeyGenerator.DES", "iaik.security.cipher.DESKeyGenerator");
      this.put("KeyGenerator.3DES", "iaik.security.cipher.TripleDESKeyGenerator");
      this.put("Alg.Alias.KeyGenerator.DESede", "3DES");
      this.put("KeyGenerator.CAST128", "iaik.security.cipher.CAST128KeyGenerator");
      this.put("Alg.Alias.KeyGenerator.CAST5", "CAST128");
      this.put("Alg.Alias.KeyGenerator.CAST", "CAST128");
      this.put("KeyGenerator.RC2", "iaik.security.cipher.RC2KeyGenerator");
      this.put("KeyGenerator.RC4", "iaik.security.cipher.RC4KeyGenerator");
      this.put("KeyFactory.RSA", "iaik.security.rsa.RSAKeyFactory");
      this.put("KeyFactory.DSA", "iaik.security.dsa.DSAKeyFactory");
      this.put("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");
      // AlgorithmParameters, SecureRandom and KeyStore entries complete the table; all further
      // work in the constructor is registration outside this provider's map.
      this.put("AlgorithmParameters.PasswordBasedMac", "com.solrator.toolkit.asn1.structures.PasswordBasedMacParameters");
      this.put("AlgorithmParameters.Cast5", "iaik.security.cipher.CAST128Parameters");
      this.put("AlgorithmParameters.Cast5Mac", "com.solrator.toolkit.asn1.structures.Cast5MacParameters");
      this.put("AlgorithmParameters.IDEA", "com.solrator.toolkit.security.provider.IDEAParameters");
      this.put("SecureRandom.ANSI", "com.solrator.toolkit.security.provider.AnsiRandom1");
      this.put("SecureRandom.X917", "com.solrator.toolkit.security.provider.X917Random1");
      this.put("KeyStore.Entrust", "com.solrator.toolkit.credentials.EntrustKeyStoreSpi");
      // These loads come before the register calls below, which use X509Extensions and the
      // extension classes' oid fields.
      Util.loadClass("iaik.asn1.ASN1", true);
      Util.loadClass("iaik.asn1.structures.AlgorithmID", true);
      Util.loadClass("iaik.x509.X509Extensions", true);
      // Each call uses the cached Class if its field is set, otherwise loads the class by name and
      // stores it in that static field, then registers it with X509Extensions under the
      // extension's oid.
      X509Extensions.register(CertificateIssuer.oid, certificateIssuerClass != null?certificateIssuerClass:(certificateIssuerClass = loadClassByName("com.solrator.toolkit.x509.extensions.CertificateIssuer")));
      X509Extensions.register(HoldInstructionCode.oid, holdInstructionCodeClass != null?holdInstructionCodeClass:(holdInstructionCodeClass = loadClassByName("com.solrator.toolkit.x509.extensions.HoldInstructionCode")));
      X509Extensions.register(InvalidityDate.oid, invalidityDateClass != null?invalidityDateClass:(invalidityDateClass = loadClassByName("com.solrator.toolkit.x509.extensions.InvalidityDate")));
      X509Extensions.register(IssuingDistributionPoint.oid, issuingDistributionPointClass != null?issuingDistributionPointClass:(issuingDistributionPointClass = loadClassByName("iaik.x509.extensions.IssuingDistributionPoint")));
      X509Extensions.register(EntrustVersInfo.oid, entrustVersInfoClass != null?entrustVersInfoClass:(entrustVersInfoClass = loadClassByName("com.solrator.toolkit.x509.extensions.EntrustVersInfo")));
      X509Extensions.register(KeyAttributes.oid, keyAttributesClass != null?keyAttributesClass:(keyAttributesClass = loadClassByName("com.solrator.toolkit.x509.extensions.KeyAttributes")));
      X509Extensions.register(OldAuthorityKeyIdentifier.oid, oldAuthorityKeyIdentifierClass != null?oldAuthorityKeyIdentifierClass:(oldAuthorityKeyIdentifierClass = loadClassByName("com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier")));
      X509Extensions.register(OldBasicConstraints.oid, oldBasicConstraintsClass != null?oldBasicConstraintsClass:(oldBasicConstraintsClass = loadClassByName("com.solrator.toolkit.x509.extensions.OldBasicConstraints")));
      X509Extensions.register(OldCRLDistributionPoints.oid, oldCRLDistributionPointsClass != null?oldCRLDistributionPointsClass:(oldCRLDistributionPointsClass = loadClassByName("com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints")));
      X509Extensions.register(IssuingDistributionPoint.oid, issuingDistributionPointClass != null?issuingDistributionPointClass:(issuingDistributionPointClass = loadClassByName("iaik.x509.extensions.IssuingDistributionPoint")));
      // Sets iaik's default seed generator class; this setting is static, so it applies beyond
      // this provider instance once any instance has been built.
      iaik.security.random.SeedGenerator.setDefault(seedGeneratorClass != null?seedGeneratorClass:(seedGeneratorClass = loadClassByName("com.solrator.toolkit.security.provider.SeedGenerator")));
   }
}
