/*
 * Names the integer error codes that the interface's Javadoc ties to the native enterprise
 * library, so Java code can compare a reported code against a named constant. Values are grouped
 * under topic comments, not by numeric range, and the numbers have gaps. Every value appears once,
 * so a code matches at most one name. A constant here must keep the same number as the native
 * side, or a comparison against a code from native code stops matching.
 */
package com.renralia.securedata.enterprise;

/**
 * Error codes returned by the native enterprise library.
 */
public interface ErrorCodes
{	
    // Framework Errors
	int ERROR_GENERAL = 1;
    int ERROR_UNIMPLEMENTED = 2; 
    int ERROR_MEMORY = 3;

    // Input data errors
    int ERROR_NULL_ARG = 8;
    int ERROR_NON_NULL_ARG = 9;
    int ERROR_INVALID_PARAMS = 31;  
    
    // FPE Errors
    int ERROR_FPE_INPUT_LENGTH_ZERO = 76;
    int ERROR_FPE_INPUT_LENGTH_TOO_SHORT = 77;
    int ERROR_FPE_INPUT_LENGTH_TOO_LONG = 78;
    int ERROR_TOO_SHORT_FOR_EFPE_KEYNUM = 79;

    // IBS Errors
    int ERROR_AUTHORIZATION_DENIED = 566;
    /**
     * The invalid-algorithm code is 557, lower than the 566 listed above it, so place a new code
     * by its topic comment rather than by sorting.
     */
    int ERROR_INVALID_ALGORITHM = 557;

    // Network Errors
    int ERROR_CANNOT_VERIFY_CERT = 571;
    int ERROR_NETWORK_CONNECT = 572;

    // Config Errors
    int ERROR_TIMEOUT = 590;

    // Data Errors
    int ERROR_INPUT_DOES_NOT_MATCH_FORMAT = 679;
    int ERROR_INPUT_OUT_OF_RANGE = 680;
    /**
     * These two data errors use low numbers (17, 18) near the framework codes, so a code's
     * category cannot be worked out from its size.
     */
    int ERROR_INVALID_INPUT = 17;
    int ERROR_INVALID_INPUT_LENGTH = 18;

    int ERROR_AUTHORIZATION_EXPIRED = 726;

    // Additional Errors
    int ERROR_LOGIC = 1500;

    int ERROR_NO_POLICY = 1601;
    int ERROR_INVALID_ENCODING = 1602;
    /**
     * The buffer-too-small code is 22, although it is listed among the 1600-range codes around it.
     */
    int ERROR_BUFFER_TOO_SMALL = 22;

    int ERROR_INVALID_KEYNUM = 1604;

    /**
     * The value 1600 comes after 1601 to 1604 in the listing, so the 1600 to 1608 block is not in
     * numeric order.
     */
    int ERROR_INVALID_ARG = 1600;
    int ERROR_INVALID_BOOLEAN_ARG = 1603;

    int ERROR_INVALID_BUFFER_SIZE = 1605;
    int ERROR_INSUFFICIENT_BUFFER_SIZE = 1606;

    int ERROR_NULL_LIB_CTX_ARG_IN_CREATE = 1607;
    int ERROR_INVALID_AUTH_ARGS = 1608;

    // Client certificate errors
    int ERROR_CLIENTCERT_INVALID_RESOURCE = 1650;
    int ERROR_CLIENTCERT_STORE_NOT_FOUND = 1651;
    int ERROR_CLIENTCERT_NO_MATCHING_CERT = 1652;
    int ERROR_CLIENTCERT_TIME_INVALID = 1653;

    // Usage errors
    int ERROR_USAGE = 1700;
    int ERROR_MISSING_DEFAULTS = 1701;
    int ERROR_UNEXPECTED_PARAMS_VERSION = 1702;
    int ERROR_UNEXPECTED_OP_PHASE = 1703;
    int ERROR_INVALID_FPE_MODE = 1704;
    int ERROR_INVALID_AES_MODE = 1705;
    int ERROR_UNSUPPORTED_FOR_ACCESS_OBJ = 1706;
    int ERROR_UNEXPECTED_OBJECT_TYPE = 1707;
    int ERROR_UNSUPPORTED_FOR_LIB_CTX = 1708;
    int ERROR_UNSUPPORTED_FOR_AES = 1709;
    int ERROR_INVALID_SECUREFILE_VERSION = 1710;
    int ERROR_EFPE_FORMAT_REQUIRED = 1711;
    int ERROR_UNSUPPORTED_FOR_EFPE = 1712;
    int ERROR_INVALID_KEYNUM_ZERO = 1713;
    int ERROR_BAD_DATA = 1714;
    int ERROR_FULL_IDENTITY_NOT_SUPPORTED_FOR_EFPE = 1715;
    int ERROR_INVALID_IDENTITY = 1716;
    int ERROR_FPH_ACCESS_NOT_SUPPORTED = 1717;
    int ERROR_UNSUPPORTED_FOR_SST = 1718;
    int ERROR_INPUT_VALUE_TOO_SMALL = 1719;
    int ERROR_INPUT_VALUE_TOO_LARGE = 1720;

    // KCW errors
    int ERROR_KCW_FAILED_TO_START = 1750;
    int ERROR_KCW_FAILED_TO_ADD_FPE = 1751;
    int ERROR_KCW_NO_FPE_TO_PROCESS = 1752;

    int ERROR_MASKING_NOT_CONFIGURED = 1753;
    int ERROR_REGEX_MASKING_NOT_SUPPORTED = 1754;

    // Hybrid VSE errors
    int ERROR_HV_INIT_FAILED = 1850;
    int ERROR_HV_CREATE_FAILED = 1851;
    int ERROR_HV_PROTECT_FAILED = 1852;
    int ERROR_HV_ACCESS_FAILED = 1853;
    int ERROR_HV_UNSUPPORTED_CODEPOINT = 1854;
    int ERROR_HV_INVALID_ALPHABET = 1855;
    int ERROR_HV_INVALID_DATE_FORMAT = 1856;
    int ERROR_HV_NET_EMPTY = 1857;
    int ERROR_INVALID_CODEPOINT = 1858;
    int ERROR_UNRECOGNIZED_PREDEFINED_FORMAT = 1859;
    /**
     * The hybrid block runs without gaps from 1850 to 1860, one value for each name listed.
     */
    int ERROR_CORRUPTED_DATA = 1860;

    // Tokenization errors
    int ERROR_NO_IDENTITY_OBJECT = 1900;
    int ERROR_TOKENIZATION_IDENTITY_MISMATCH = 1901;
    int ERROR_TOKENIZATION_FORMAT_NOT_MULTIPLEXED = 1902;
    int ERROR_TOKENIZATION_FORMAT_MULTIPLEXED = 1903;
    int ERROR_TWEAK_DISABLED = 1904;
    int ERROR_TWEAK_STRING_OUT_OF_RANGE = 1905;
    int ERROR_TWEAK_NOT_SUPPORTED_FOR_FORMAT = 1906;
    int ERROR_INVALID_PRIMARY_NAMESPACE = 1907;
    int ERROR_INVALID_SECONDARY_NAMESPACE = 1908;
    /**
     * The tokenization codes fill 1900 through 1909 with no gaps, which ends the last numbered
     * block in this interface.
     */
    int ERROR_PRIMARY_NAMESPACE_REQUIRED = 1909;
};
