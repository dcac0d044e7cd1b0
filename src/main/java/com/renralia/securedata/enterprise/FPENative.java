/*
 * Wraps a handle to a native object built from a library context, a mode, a format, an identity
 * and credentials. Each public method forwards to a private native method and passes the stored
 * handle as its first argument. The constructor creates the handle, and delete releases it and
 * resets the field to 0. The object also keeps the last auth token it handed to the native side,
 * from the constructor or from setAuthenticationToken. authTokenChangeRequired compares against
 * that token, so a caller can tell whether a new token has to be pushed.
 */
package com.renralia.securedata.enterprise;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FPENative 
{

    /**
     * Opaque handle returned by createFPE; 0 means no native object is held, which is the state
     * after delete.
     */
    private transient long nativeFpePtr = 0;
    /**
     * Token last passed to the native side, from the constructor or from setAuthenticationToken;
     * authTokenChangeRequired reads it.
     */
    private String lastAuthToken = null;

    public FPENative(LibraryContextNative libraryContext, int mode, int allowNetEmpty, String format, String identity, String sharedSecret, String username, String password, String clientCertificatePath, String clientCertificatePassword, String authToken, String sstSharedSecret, String sstMuxKeySharedSecret)
        throws VeExceptionNative
    {
        lastAuthToken = authToken;
        nativeFpePtr = createFPE(libraryContext.getNativePtr(), mode, allowNetEmpty, format, identity, sharedSecret, username, password, clientCertificatePath, clientCertificatePassword, authToken, sstSharedSecret, sstMuxKeySharedSecret);
    }

    long getNativePtr()
    {
        return nativeFpePtr;
    }

    /**
     * A null argument never counts as a change. Any non-null token that differs from the stored
     * one counts, including when no token is stored: with "a" stored, "b" gives true and "a" gives
     * false.
     */
    Boolean authTokenChangeRequired(String authToken)
    {
        if (authToken == null) {
            return false;
        } else {
            return !(authToken.equals(lastAuthToken));
        }
    }

    public void delete()
    {
        // Releases the native object; the handle is then zeroed, so later calls pass 0 to the
        // native methods.
        destroyFPE(nativeFpePtr);
        nativeFpePtr = 0;
    }

    public String protectWithKeyNumber(String plaintext, int keyNumber, String authRuleId, String muxKey, String muxIdentity)
        throws VeExceptionNative
    {
        return this.protectWithKeyNumber(this.nativeFpePtr, plaintext, keyNumber, authRuleId, muxKey, muxIdentity);
    }

    public String access(String ciphertext, String authRuleId, String muxKey, String muxIdentity, int applyAuthorizationRules)
        throws VeExceptionNative, UnsupportedEncodingException
    {
        return this.access(this.nativeFpePtr, ciphertext, authRuleId, muxKey, muxIdentity, applyAuthorizationRules);
    }

    public String getFullIdentity()
        throws VeExceptionNative
    {
        return this.getFullIdentity(this.nativeFpePtr);
    }

    public boolean isReturnMaskedValueOnAccess()
        throws VeExceptionNative
    {
        // The native side reports the flag as an int; only exactly 1 maps to true, and any other
        // value maps to false.
        return (1 == this.isReturnMaskedValueOnAccess(this.nativeFpePtr));
    }

    public List<MaskSettings> getCustomMasks()
        throws VeExceptionNative
    {
        // A null array from the native side becomes an empty ArrayList. A non-null array becomes a
        // fixed-size Arrays.asList view, so callers cannot add to it or remove from it in that
        // case.
        MaskSettings[] customMasks = this.getCustomMasks(this.nativeFpePtr);
        List<MaskSettings> masks = null;

        if (customMasks != null) {
            masks = Arrays.asList(customMasks);
        } else {
            masks = new ArrayList<MaskSettings>();
        }

        return masks;
    }

    public String applyCustomMask(String maskedValue, int maskCharacter, int showLeading, int showTrailing)
        throws VeExceptionNative, UnsupportedEncodingException
    {
        String modifiedString;
        // Text crosses to the native side as UTF-8 bytes in both directions. A null maskedValue
        // throws NullPointerException before the native call.
        modifiedString = new String(this.applyCustomMask(this.nativeFpePtr, maskedValue.getBytes("UTF-8"), maskCharacter, showLeading, showTrailing),"UTF-8");

        return modifiedString;
    }

    public String[] protectDataRanges(String[] plaintexts)
        throws VeExceptionNative
    {
        return this.protectDataRanges(this.nativeFpePtr, plaintexts);
    }

    public String[] accessDataRanges(String[] ciphertexts)
        throws VeExceptionNative
    {
        return this.accessDataRanges(this.nativeFpePtr, ciphertexts);
    }

    public int[] getKeyNumbers()
        throws VeExceptionNative
    {
        return this.getKeyNumbers(this.nativeFpePtr);
    }

    public int getCurrentKeyNumber()
        throws VeExceptionNative
    {
        return this.getCurrentKeyNumber(this.nativeFpePtr);
    }

    public void setAuthenticationToken(String authenticationToken)
        throws VeExceptionNative
    {
        // The native update runs first. If it throws, lastAuthToken keeps the old value, and
        // authTokenChangeRequired still reports the new token as a change.
        this.setAuthenticationToken(this.nativeFpePtr, authenticationToken);
        this.lastAuthToken = authenticationToken;
    }

    private native long createFPE(long libraryContextPtr, int mode, int allowNetEmpty, String format, String identity, String sharedSecret, String username, String password, String clientCertificatePath, String clientCertificatePassword, String authToken, String sstSharedSecret, String sstMuxKeySharedSecret);

    private native void destroyFPE(long nativeFpePtr);

    private native String protectWithKeyNumber(long nativeFpePtr, String plaintext, int keyNumber, String authRuleId, String muxKey, String muxIdentity);

    private native String access(long nativeFpePtr, String ciphertext, String authRuleId, String muxKey, String muxIdentity, int applyAuthorizationRules);

    private native String getFullIdentity(long nativeFpePtr);

    /**
     * Static, unlike the other natives: it takes the library context handle rather than an
     * instance handle, so it runs without constructing an object of this class.
     */
    static native void downloadSymmetricKey(long libraryContextPtr, String format, String identity, String sharedSecret, String username, String password, String clientCertificatePath, String clientCertificatePassword, String authToken, String sstSharedSecret)
        throws VeExceptionNative;

    private native int isReturnMaskedValueOnAccess(long nativeFpePtr);

    private native MaskSettings[] getCustomMasks(long nativeFpePtr);

    /**
     * Works on byte arrays rather than Strings; the public applyCustomMask does the UTF-8 encoding
     * and decoding around it.
     */
    private native byte[] applyCustomMask(long nativeFpePtr, byte[] maskedValue, int maskCharacter, int showLeading, int showTrailing);

    private native String[] protectDataRanges(long nativeFpePtr, String[] plaintexts);

    private native String[] accessDataRanges(long nativeFpePtr, String[] ciphertexts);

    private native int[] getKeyNumbers(long nativeFpePtr);

    private native int getCurrentKeyNumber(long nativeFpePtr);

    private native void setAuthenticationToken(long nativeFpePtr, String authenticationToken);
}
