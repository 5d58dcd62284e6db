/*
 * Keeps one process-wide registry of crypto libraries keyed by the names JSOFT_LIB and JHARD_LIB.
 * initialize must run for a name before openSession can return anything for it. For the software
 * library it registers the BouncyCastle provider with the JCA. For the hardware library it starts
 * the hardware provider. finalize undoes this and drops the entry.
 */
package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.lib.JHARDLib;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;

import java.security.Security;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JCrypto {

	public static final String JSOFT_LIB = "JSOFT_LIB";

	public static final String JHARD_LIB = "JHARD_LIB";

	private static JCrypto jCrypto = null;

	/**
	 * Maps a library name to its initialized library object; a key being present is what marks the
	 * library as initialized.
	 */
	private Hashtable htable = new Hashtable();

	private JCrypto() {

	}

	/**
	 * Lazily created singleton; synchronized so concurrent first calls cannot create two
	 * registries.
	 */
	public static synchronized JCrypto getInstance() {
		if (jCrypto == null) {
			jCrypto = new JCrypto();
			return jCrypto;
		}
		return jCrypto;
	}

	/**
	 * Repeat calls for a name already present return true at once. A name other than the two
	 * constants also returns true but registers nothing, so a later openSession for it throws.
	 */
	public boolean initialize(String name, Object param) throws PKIException {
		try {
			if (htable.containsKey(name))
				return true;

			if (name.equals(JSOFT_LIB)) {
				String vmVender = System.getProperty("java.vm.vendor");
				String vmVersion = System.getProperty("java.vm.version");
				// IBM and 1.5 VMs get the provider appended; others get it at position 2
				if ((vmVender.toUpperCase().indexOf("IBM") != -1)
						|| (vmVersion.indexOf("1.5") != -1)) {
					Security.addProvider(new BouncyCastleProvider());
				} else
					Security.insertProviderAt(new BouncyCastleProvider(), 2);
				htable.put(name, new JSoftLib());
			} else if (name.equals(JHARD_LIB)) {
				JHARDLib.initHardProvider();
				htable.put(name, JHARDLib.getInstance());
			}

			return true;
		} catch (Exception ex) {
			// Every failure is wrapped as INIT, including a null name, because Hashtable rejects
			// null keys.
			throw new PKIException(PKIException.INIT,
					PKIException.INIT_DES + " " + name, ex);
		}
	}

	/**
	 * Takes parameters, so it overloads rather than overrides Object.finalize(). Removing the
	 * entry lets a later initialize run the setup again.
	 */
	public boolean finalize(String name, Object param) throws PKIException {
		try {
			if (!htable.containsKey(name))
				return true;

			if (name.equals(JSOFT_LIB)) {
			} else if (name.equals(JHARD_LIB)) {
				JHARDLib.getInstance();
				JHARDLib.finalizeHardProvider();
			}

			htable.remove(name);

			return true;
		} catch (Exception ex) {
			throw new PKIException(PKIException.FINI,
					PKIException.FINI_DES + " " + name, ex);
		}

	}

	/**
	 * Returns the shared registered object, cast to Session, rather than a fresh session per call.
	 */
	public Session openSession(String name) throws PKIException {
		Session session = (Session) htable.get(name);
		if (session == null) {
			throw new PKIException(PKIException.OPSESSION, PKIException.OPSESSION_DES + " "
					+ name);
		}
		return session;
	}

}
