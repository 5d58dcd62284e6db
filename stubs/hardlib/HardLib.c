/*
 * Stand-in for the native library HardLib, through which JHARDLib reaches a cryptographic
 * device; neither the device nor its library can be had. Each native method of
 * com.lorvatix.util.pki.cipher.lib.JHARDLib is defined here and hands the call, with its
 * arguments, to the static method of the same name and signature in the Java class
 * hardlib.HardLibDevice (stubs/java), which does the device's work and gives back its answer.
 * The Maven build compiles this file into target/native/libHardLib.so.
 */
#include <jni.h>

#define DEVICE_CLASS "hardlib/HardLibDevice"

/* Finds the device's static method; on failure a Java exception is pending. */
static jmethodID device(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, DEVICE_CLASS);
	if (*cls == NULL) {
		return NULL;
	}
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL_BYTES(name, sig, ...) \
	jclass cls; \
	jmethodID m = device(env, &cls, name, sig); \
	if (m == NULL) { \
		return NULL; \
	} \
	return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, ##__VA_ARGS__)

#define CALL_INT(name, sig, ...) \
	jclass cls; \
	jmethodID m = device(env, &cls, name, sig); \
	if (m == NULL) { \
		return -1; \
	} \
	return (*env)->CallStaticIntMethod(env, cls, m, ##__VA_ARGS__)

#define JHARDLIB(name) Java_com_lorvatix_util_pki_cipher_lib_JHARDLib_##name

JNIEXPORT jbyteArray JNICALL JHARDLIB(getVersion)(JNIEnv *env, jobject self)
{
	CALL_BYTES("getVersion", "()[B");
}

JNIEXPORT jint JNICALL JHARDLIB(p11Initialize)(JNIEnv *env, jobject self, jbyteArray libPath)
{
	CALL_INT("p11Initialize", "([B)I", libPath);
}

JNIEXPORT jint JNICALL JHARDLIB(p11Finalize)(JNIEnv *env, jobject self)
{
	CALL_INT("p11Finalize", "()I");
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(generateKey)(JNIEnv *env, jobject self, jlong mechType,
		jint keyLength)
{
	CALL_BYTES("generateKey", "(JI)[B", mechType, keyLength);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(generateKeyPair)(JNIEnv *env, jobject self, jlong mechType,
		jint keyLength, jboolean isExport, jboolean isNotExportGenKey, jint keyType,
		jbyteArray pubKeyValue, jbyteArray priKeyValue)
{
	CALL_BYTES("generateKeyPair", "(JIZZI[B[B)[B", mechType, keyLength, isExport,
			isNotExportGenKey, keyType, pubKeyValue, priKeyValue);
}

JNIEXPORT jint JNICALL JHARDLIB(destroyKeyPair)(JNIEnv *env, jobject self, jlong mechType,
		jint keyType, jbyteArray pubKeyValue, jbyteArray priKeyValue)
{
	CALL_INT("destroyKeyPair", "(JI[B[B)I", mechType, keyType, pubKeyValue, priKeyValue);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(sign)(JNIEnv *env, jobject self, jlong mechType,
		jint keyType, jbyteArray key, jbyteArray sourceData)
{
	CALL_BYTES("sign", "(JI[B[B)[B", mechType, keyType, key, sourceData);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(verifySign)(JNIEnv *env, jobject self, jlong mechType,
		jint keyType, jbyteArray key, jbyteArray sourceData, jbyteArray signData)
{
	CALL_BYTES("verifySign", "(JI[B[B[B)[B", mechType, keyType, key, sourceData, signData);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(encrypt)(JNIEnv *env, jobject self, jlong mechType,
		jint keyType, jbyteArray key, jbyteArray sourceData)
{
	CALL_BYTES("encrypt", "(JI[B[B)[B", mechType, keyType, key, sourceData);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(decrypt)(JNIEnv *env, jobject self, jlong mechType,
		jint keyType, jbyteArray key, jbyteArray encryptedData)
{
	CALL_BYTES("decrypt", "(JI[B[B)[B", mechType, keyType, key, encryptedData);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(masterEncrypt)(JNIEnv *env, jobject self,
		jlong masterKeyEnc, jint masterKeyType, jbyteArray masterKeyValue, jbyteArray sourceData)
{
	CALL_BYTES("masterEncrypt", "(JI[B[B)[B", masterKeyEnc, masterKeyType, masterKeyValue,
			sourceData);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(masterDecrypt)(JNIEnv *env, jobject self,
		jlong masterKeyEnc, jint masterKeyType, jbyteArray masterKeyValue,
		jbyteArray encryptedData)
{
	CALL_BYTES("masterDecrypt", "(JI[B[B)[B", masterKeyEnc, masterKeyType, masterKeyValue,
			encryptedData);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(importCert)(JNIEnv *env, jobject self, jbyteArray dn,
		jbyteArray certData, jbyteArray keyId)
{
	CALL_BYTES("importCert", "([B[B[B)[B", dn, certData, keyId);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(getCert)(JNIEnv *env, jobject self, jbyteArray keyId)
{
	CALL_BYTES("getCert", "([B)[B", keyId);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(destroyCert)(JNIEnv *env, jobject self, jbyteArray dn,
		jbyteArray keyId)
{
	CALL_BYTES("destroyCert", "([B[B)[B", dn, keyId);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(destroyCerts)(JNIEnv *env, jobject self, jbyteArray keyId)
{
	CALL_BYTES("destroyCerts", "([B)[B", keyId);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(digest)(JNIEnv *env, jobject self, jlong mechType,
		jbyteArray sourceData)
{
	CALL_BYTES("digest", "(J[B)[B", mechType, sourceData);
}

JNIEXPORT jbyteArray JNICALL JHARDLIB(generateRandom)(JNIEnv *env, jobject self, jint length)
{
	CALL_BYTES("generateRandom", "(I)[B", length);
}
