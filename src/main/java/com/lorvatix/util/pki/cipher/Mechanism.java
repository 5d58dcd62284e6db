package com.lorvatix.util.pki.cipher;

/**
 * An algorithm by the name the sessions take, with its parameter (a CBCParam, a PBEParam or a
 * GenKeyAttribute) where the algorithm needs one.
 */
public class Mechanism {

	private String mechanismType = null;

	/**
	 * Stays null from the one-argument constructor. Its type is not checked here.
	 */
	private Object param = null;

	public Mechanism(String mechanismType) {
		this.mechanismType = mechanismType;
	}

	public Mechanism(String mechanismType, Object param) {
		this.mechanismType = mechanismType;
		this.param = param;
	}

	public String getMechanismType() {
		return mechanismType;
	}

	public Object getParam() {
		return param;
	}
}
