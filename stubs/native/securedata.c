/*
 * Stands in for the maker's native library libsecuredata, which cannot be had here (see the
 * README). Each native method that the Java code calls gets one function here that passes its
 * arguments, unchanged, to the static method of the same name in the Java stand-in under
 * stubs/java, and returns its result. An exception thrown there stays pending and reaches the
 * Java caller as it is.
 */
#include <jni.h>

#define PKG "com/renralia/securedata/enterprise/"
#define S "Ljava/lang/String;"
#define NATIVE(type, cls, name) JNIEXPORT type JNICALL Java_com_renralia_securedata_enterprise_##cls##_##name

static jmethodID find(JNIEnv *env, jclass *cls, const char *standIn, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, standIn);
	return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Where the stand-in's method cannot be found, its error is pending and 0 is returned. */
#define RETURN(kind, standIn, name, sig, ...) \
	{ jclass c; jmethodID m = find(env, &c, PKG standIn, name, sig); \
	  return m == NULL ? 0 : (*env)->CallStatic##kind##Method(env, c, m, ##__VA_ARGS__); }
#define CALL(standIn, name, sig, ...) \
	{ jclass c; jmethodID m = find(env, &c, PKG standIn, name, sig); \
	  if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__); }

/* ConstantsNative */
#define CONSTANT(mangled, name) \
	NATIVE(jint, ConstantsNative, mangled)(JNIEnv *env, jclass self) RETURN(Int, "ConstantsStandIn", name, "()I")
CONSTANT(DIGEST_1MD5, "DIGEST_MD5")
CONSTANT(DIGEST_1SHA1, "DIGEST_SHA1")
CONSTANT(DIGEST_1SHA224, "DIGEST_SHA224")
CONSTANT(DIGEST_1SHA256, "DIGEST_SHA256")
CONSTANT(DIGEST_1SHA384, "DIGEST_SHA384")
CONSTANT(DIGEST_1SHA512, "DIGEST_SHA512")
CONSTANT(VE_1IBSE_1AES_1EMES, "VE_IBSE_AES_EMES")
CONSTANT(VE_1IBSE_1AES_1CBC, "VE_IBSE_AES_CBC")

/* LibraryContextNative */
#define LC "LibraryContextStandIn"
NATIVE(jlong, LibraryContextNative, createLibraryContext)(JNIEnv *env, jobject self, jstring policyURL,
		jstring policyFilePath, jint memoryCache, jstring fileCachePath, jstring trustStorePath, jint flags,
		jstring productName, jstring productVersion, jstring osName, jstring osVersion, jstring deviceName,
		jstring deviceVersion, jstring javaVersion, jint shortFPE, jint nonHardwareRNG, jint networkTimeout,
		jint diagSSLTrace)
	RETURN(Long, LC, "createLibraryContext", "(" S S "I" S S "I" S S S S S S S "IIII)J", policyURL, policyFilePath,
		memoryCache, fileCachePath, trustStorePath, flags, productName, productVersion, osName, osVersion,
		deviceName, deviceVersion, javaVersion, shortFPE, nonHardwareRNG, networkTimeout, diagSSLTrace)
NATIVE(void, LibraryContextNative, destroyLibraryContext)(JNIEnv *env, jobject self, jlong ctx)
	CALL(LC, "destroyLibraryContext", "(J)V", ctx)
NATIVE(void, LibraryContextNative, initSST)(JNIEnv *env, jobject self, jlong ctx, jstring file, jstring secret)
	CALL(LC, "initSST", "(J" S S ")V", ctx, file, secret)
NATIVE(jstring, LibraryContextNative, getLastError)(JNIEnv *env, jobject self, jlong ctx)
	RETURN(Object, LC, "getLastError", "(J)" S, ctx)
NATIVE(jbyteArray, LibraryContextNative, getDigest)(JNIEnv *env, jobject self, jlong ctx, jint type, jbyteArray in)
	RETURN(Object, LC, "getDigest", "(JI[B)[B", ctx, type, in)
NATIVE(jstring, LibraryContextNative, getPolicyXML)(JNIEnv *env, jobject self, jlong ctx)
	RETURN(Object, LC, "getPolicyXML", "(J)" S, ctx)
NATIVE(jstring, LibraryContextNative, base64Encode)(JNIEnv *env, jobject self, jlong ctx, jbyteArray in, jboolean lines)
	RETURN(Object, LC, "base64Encode", "(J[BZ)" S, ctx, in, lines)
NATIVE(jbyteArray, LibraryContextNative, base64Decode)(JNIEnv *env, jobject self, jlong ctx, jstring in, jboolean lines)
	RETURN(Object, LC, "base64Decode", "(J" S "Z)[B", ctx, in, lines)
NATIVE(void, LibraryContextNative, keyWarmerAddFPE)(JNIEnv *env, jobject self, jlong ctx, jstring format,
		jstring identity, jstring sharedSecret, jstring username, jstring password, jstring certPath, jstring certPassword)
	CALL(LC, "keyWarmerAddFPE", "(J" S S S S S S S ")V", ctx, format, identity, sharedSecret, username, password,
		certPath, certPassword)
NATIVE(void, LibraryContextNative, keyWarmerStart)(JNIEnv *env, jobject self, jlong ctx)
	CALL(LC, "keyWarmerStart", "(J)V", ctx)
NATIVE(jstring, LibraryContextNative, getPolicyFallThroughDistrictDomainName)(JNIEnv *env, jobject self, jlong ctx)
	RETURN(Object, LC, "getPolicyFallThroughDistrictDomainName", "(J)" S, ctx)
NATIVE(void, LibraryContextNative, reloadClientPolicy)(JNIEnv *env, jobject self, jlong ctx)
	CALL(LC, "reloadClientPolicy", "(J)V", ctx)
NATIVE(jstring, LibraryContextNative, getVersion)(JNIEnv *env, jclass self)
	RETURN(Object, LC, "getVersion", "()" S)
NATIVE(jint, LibraryContextNative, getVersionNumber)(JNIEnv *env, jclass self)
	RETURN(Int, LC, "getVersionNumber", "()I")
NATIVE(void, LibraryContextNative, disableKeyReAuthentication)(JNIEnv *env, jclass self)
	CALL(LC, "disableKeyReAuthentication", "()V")

/* AESNative */
NATIVE(jlong, AESNative, createAES)(JNIEnv *env, jobject self, jlong ctx, jint mode, jlong algorithm, jstring identity,
		jstring sharedSecret, jstring username, jstring password, jstring certPath, jstring certPassword)
	RETURN(Long, "AESStandIn", "createAES", "(JIJ" S S S S S S ")J", ctx, mode, algorithm, identity, sharedSecret,
		username, password, certPath, certPassword)
NATIVE(void, AESNative, destroyAES)(JNIEnv *env, jobject self, jlong aes)
	CALL("AESStandIn", "destroyAES", "(J)V", aes)
NATIVE(jbyteArray, AESNative, protect)(JNIEnv *env, jobject self, jlong aes, jbyteArray in)
	RETURN(Object, "AESStandIn", "protect", "(J[B)[B", aes, in)
NATIVE(jbyteArray, AESNative, access)(JNIEnv *env, jobject self, jlong aes, jbyteArray in)
	RETURN(Object, "AESStandIn", "access", "(J[B)[B", aes, in)
NATIVE(jstring, AESNative, getEmbeddedIdentity)(JNIEnv *env, jobject self, jlong aes, jbyteArray in)
	RETURN(Object, "AESStandIn", "getEmbeddedIdentity", "(J[B)" S, aes, in)

/* FPENative */
#define FPE "FPEStandIn"
NATIVE(jlong, FPENative, createFPE)(JNIEnv *env, jobject self, jlong ctx, jint mode, jint allowNetEmpty, jstring format,
		jstring identity, jstring sharedSecret, jstring username, jstring password, jstring certPath,
		jstring certPassword, jstring authToken, jstring sstSharedSecret, jstring sstMuxKeySharedSecret)
	RETURN(Long, FPE, "createFPE", "(JII" S S S S S S S S S S ")J", ctx, mode, allowNetEmpty, format, identity,
		sharedSecret, username, password, certPath, certPassword, authToken, sstSharedSecret, sstMuxKeySharedSecret)
NATIVE(void, FPENative, destroyFPE)(JNIEnv *env, jobject self, jlong fpe)
	CALL(FPE, "destroyFPE", "(J)V", fpe)
NATIVE(jstring, FPENative, protectWithKeyNumber)(JNIEnv *env, jobject self, jlong fpe, jstring text, jint keyNumber,
		jstring authRuleId, jstring muxKey, jstring muxIdentity)
	RETURN(Object, FPE, "protectWithKeyNumber", "(J" S "I" S S S ")" S, fpe, text, keyNumber, authRuleId, muxKey,
		muxIdentity)
NATIVE(jstring, FPENative, access)(JNIEnv *env, jobject self, jlong fpe, jstring text, jstring authRuleId,
		jstring muxKey, jstring muxIdentity, jint masked)
	RETURN(Object, FPE, "access", "(J" S S S S "I)" S, fpe, text, authRuleId, muxKey, muxIdentity, masked)
NATIVE(jstring, FPENative, getFullIdentity)(JNIEnv *env, jobject self, jlong fpe)
	RETURN(Object, FPE, "getFullIdentity", "(J)" S, fpe)
NATIVE(void, FPENative, downloadSymmetricKey)(JNIEnv *env, jclass self, jlong ctx, jstring format, jstring identity,
		jstring sharedSecret, jstring username, jstring password, jstring certPath, jstring certPassword,
		jstring authToken, jstring sstSharedSecret)
	CALL(FPE, "downloadSymmetricKey", "(J" S S S S S S S S S ")V", ctx, format, identity, sharedSecret, username,
		password, certPath, certPassword, authToken, sstSharedSecret)
NATIVE(jint, FPENative, isReturnMaskedValueOnAccess)(JNIEnv *env, jobject self, jlong fpe)
	RETURN(Int, FPE, "isReturnMaskedValueOnAccess", "(J)I", fpe)
NATIVE(jobjectArray, FPENative, getCustomMasks)(JNIEnv *env, jobject self, jlong fpe)
	RETURN(Object, FPE, "getCustomMasks", "(J)[L" PKG "MaskSettings;", fpe)
NATIVE(jbyteArray, FPENative, applyCustomMask)(JNIEnv *env, jobject self, jlong fpe, jbyteArray text, jint maskCharacter,
		jint showLeading, jint showTrailing)
	RETURN(Object, FPE, "applyCustomMask", "(J[BIII)[B", fpe, text, maskCharacter, showLeading, showTrailing)
NATIVE(jobjectArray, FPENative, protectDataRanges)(JNIEnv *env, jobject self, jlong fpe, jobjectArray values)
	RETURN(Object, FPE, "protectDataRanges", "(J[" S ")[" S, fpe, values)
NATIVE(jobjectArray, FPENative, accessDataRanges)(JNIEnv *env, jobject self, jlong fpe, jobjectArray values)
	RETURN(Object, FPE, "accessDataRanges", "(J[" S ")[" S, fpe, values)
NATIVE(jintArray, FPENative, getKeyNumbers)(JNIEnv *env, jobject self, jlong fpe)
	RETURN(Object, FPE, "getKeyNumbers", "(J)[I", fpe)
NATIVE(jint, FPENative, getCurrentKeyNumber)(JNIEnv *env, jobject self, jlong fpe)
	RETURN(Int, FPE, "getCurrentKeyNumber", "(J)I", fpe)
NATIVE(void, FPENative, setAuthenticationToken)(JNIEnv *env, jobject self, jlong fpe, jstring token)
	CALL(FPE, "setAuthenticationToken", "(J" S ")V", fpe, token)
