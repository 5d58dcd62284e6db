package com.lorvatix.util.pki.cms;

/**
 * 产生CMS数据时的异常
 */
public class CMSException extends Exception {
}
