/*
 * Exposes Bouncy Castle's AuthorityKeyIdentifier parsing in this package. It passes the sequence
 * straight to the superclass and adds no behaviour.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

/**
 * 颁发者密钥标识扩展域，由Bouncy Castle的AuthorityKeyIdentifier解析
 */
public class AuthorityKeyIdentifierExt extends AuthorityKeyIdentifier
{
    public AuthorityKeyIdentifierExt(ASN1Sequence seq)
    {
        super(seq);
    }
}
