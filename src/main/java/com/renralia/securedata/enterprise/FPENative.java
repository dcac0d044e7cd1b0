package com.renralia.securedata.enterprise;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps one native FPE handle. nativeFpePtr is 0 until createFPE returns and again after delete(),
 * and every public call passes it to the native side as it stands.
 */
class FPENative 
{

    /**
     * transient keeps the native address out of Java serialization.
     */
    private transient long nativeFpePtr = 0;
    private String lastAuthToken = null;

    public FPENative(LibraryContextNative libraryContext, int keyNumber, int heartbeat, String user, String identityDomain, String identityGroup, String password, String groupID, String retentionStatus, String stringLogProviders, String authToken, String hostName, String userAgent)
        throws VeExceptionNative
    {
        // Recorded before createFPE so the token handed to the native side and lastAuthToken start
        // out the same.
        lastAuthToken = authToken;
        nativeFpePtr = createFPE(libraryContext.getNativePtr(), keyNumber, heartbeat, user, identityDomain, identityGroup, password, groupID, retentionStatus, stringLogProviders, authToken, hostName, userAgent);
    }

    long getNativePtr()
    {
        return nativeFpePtr;
    }

    /**
     * A null token never asks for a change. Otherwise any difference counts; with lastAuthToken
     * null, "x" gives true.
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
        destroyFPE(nativeFpePtr);
        // Zeroed so a second delete() passes 0 to destroyFPE rather than the released address.
        nativeFpePtr = 0;
    }

    public String protectWithKeyNumber(String clearText, int keyNumber, String tweak, String headerBytes, String parameterString)
        throws VeExceptionNative
    {
        return this.protectWithKeyNumber(this.nativeFpePtr, clearText, keyNumber, tweak, headerBytes, parameterString);
    }

    public String access(String maskedText, String tweak, String headerBytes, String parameterString, int keyNumber)
        throws VeExceptionNative, UnsupportedEncodingException
    {
        return this.access(this.nativeFpePtr, maskedText, tweak, headerBytes, parameterString, keyNumber);
    }

    public String getFullIdentity()
        throws VeExceptionNative
    {
        return this.getFullIdentity(this.nativeFpePtr);
    }

    public boolean isReturnMaskedValueOnAccess()
        throws VeExceptionNative
    {
        // Only a native result of exactly 1 maps to true.
        return (1 == this.isReturnMaskedValueOnAccess(this.nativeFpePtr));
    }

    public List<MaskSettings> getCustomMasks()
        throws VeExceptionNative
    {
        MaskSettings[] customMasks = this.getCustomMasks(this.nativeFpePtr);
        List<MaskSettings> masks = null;

        // A non-null array is wrapped as a fixed-size list backed by that array, so add/remove
        // throw. A null array becomes an empty ArrayList instead.
        if (customMasks != null) {
            masks = Arrays.asList(customMasks);
        } else {
            masks = new ArrayList<MaskSettings>();
        }

        return masks;
    }

    public String applyCustomMask(String readText, int start, int end, int customMaskCode)
        throws VeExceptionNative, UnsupportedEncodingException
    {
        String modifiedString;
        // Text crosses to the native side as UTF-8 bytes in both directions. A null readText
        // throws NullPointerException before the native call.
        modifiedString = new String(this.applyCustomMask(this.nativeFpePtr, readText.getBytes("UTF-8"), start, end, customMaskCode),"UTF-8");

        return modifiedString;
    }

    public String[] protectDataRanges(String[] jParams)
        throws VeExceptionNative
    {
        return this.protectDataRanges(this.nativeFpePtr, jParams);
    }

    public String[] accessDataRanges(String[] jParams)
        throws VeExceptionNative
    {
        return this.accessDataRanges(this.nativeFpePtr, jParams);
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
        this.setAuthenticationToken(this.nativeFpePtr, authenticationToken);
        // Stored only after the native call returns without throwing. A failed update keeps the
        // old token, so authTokenChangeRequired still reports a change.
        this.lastAuthToken = authenticationToken;
    }

    private native long createFPE(long libraryContextPtr, int keyNumber, int heartbeat, String user, String identityDomain, String identityGroup, String password, String groupID, String retentionStatus, String stringLogProviders, String authToken, String hostName, String userAgent);

    private native void destroyFPE(long nativeFpePtr);

    private native String protectWithKeyNumber(long nativeFpePtr, String clearText, int keyNumber, String tweak, String headerBytes, String parameterString);

    private native String access(long nativeFpePtr, String maskedText, String tweak, String headerBytes, String parameterString, int keyNumber);

    private native String getFullIdentity(long nativeFpePtr);

    /**
     * Static: it needs only the library context pointer, not an FPE handle.
     */
    static native void downloadSymmetricKey(long libraryContextPtr, String user, String identityDomain, String identityGroup, String password, String groupID, String stringLogProviders, String authToken, String hostName, String userAgent)
        throws VeExceptionNative;

    private native int isReturnMaskedValueOnAccess(long nativeFpePtr);

    private native MaskSettings[] getCustomMasks(long nativeFpePtr);

    private native byte[] applyCustomMask(long nativeFpePtr, byte[] inStr, int start, int end, int mask);

    private native String[] protectDataRanges(long nativeFpeEngine, String[] jParams);

    private native String[] accessDataRanges(long nativeFpeEngine, String[] jParams);

    private native int[] getKeyNumbers(long nativeFpePtr);

    private native int getCurrentKeyNumber(long nativeFpePtr);

    private native void setAuthenticationToken(long nativeFpePtr, String authenticationToken);
}
