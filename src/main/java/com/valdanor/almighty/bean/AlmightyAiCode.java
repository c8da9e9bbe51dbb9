/*
 * Defines the status codes reported by the AI layer, each holding a fixed int value; valueOf(int)
 * maps a number back to a constant and getValue reads it. Codes are grouped by hundreds: general 0
 * to 4, config 100s, model 200s, session 301, native library and device 400s, label 500s, memory
 * 600s, download 700s, run 800s, internal 1000s. Deprecated aliases reuse the numbers of newer
 * constants, so a number does not always lead back to the constant it came from.
 */
package com.valdanor.almighty.bean;

/**
 * Status enumeration
 *
 */
public enum AlmightyAiCode {
    ///////////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Function success
     */
    SUCCESS(0),

    /**
     * Unknown errors
     */
    UNKNOWN_ERROR(-1),

    /**
     * To discard
     * PARAM_ERROR
     */
    @Deprecated ERROR(1),

    /**
     * To discard
     * NOT_SUPPORT_NEON
     */
    @Deprecated NOT_SUPPORT(401),

    /**
     * To discard
     * MODEL_NOT_FOUND
     * MODEL_READ_ERROR
     * MODEL_DECRYPT_ERROR
     * MODEL_LOAD_ERROR
     */
    @Deprecated MODEL_NOT_AVAILABLE(200),

    /**
     * To discard
     * CONFIG_UNKNOWN_MODEL_ID
     */
    @Deprecated MODEL_ID_NOT_EXISTS(106),

    /**
     * Wrong parameters
     */
    PARAM_ERROR(1),

    /**
     * AI plugin not started
     */
    PLUGIN_AI_NOT_START(2),

    /**
     * Re-initialization error
     */
    REPEAT_INIT(3),

    /**
     * No initialization
     */
    NOT_INIT(4),

    ///////////////////////////////////////////////////////////////////////////
    // Config
    ///////////////////////////////////////////////////////////////////////////
    CONFIG_ERROR(100),
    /**
     * Config codes run from 100 to 106. The deprecated MODEL_ID_NOT_EXISTS also holds 106, and
     * valueOf(106) resolves to CONFIG_UNKNOWN_MODEL_ID.
     */
    CONFIG_INPUT_ERROR(101),
    CONFIG_OUTPUT_ERROR(102),
    CONFIG_UNKNOWN_TYPE(103),
    CONFIG_MIN_VERSION_LIMIT(104),
    CONFIG_UNKNOWN_PROCESSOR(105),
    CONFIG_UNKNOWN_MODEL_ID(106),

    ///////////////////////////////////////////////////////////////////////////
    // Model
    ///////////////////////////////////////////////////////////////////////////
    MODEL_NOT_FOUND(200),
    /**
     * Model codes run from 200 to 210. The deprecated MODEL_NOT_AVAILABLE also holds 200, and
     * valueOf(200) returns MODEL_NOT_FOUND.
     */
    MODEL_READ_ERROR(201),
    MODEL_DECRYPT_ERROR(202),
    MODEL_LOAD_ERROR(203),
    MODEL_IS_UPDATING(204),
    MODEL_UNKNOWN(205),
    /**
     * Although deprecated, this is the only constant holding 206, so valueOf(206) still returns
     * it.
     */
    @Deprecated
    MODEL_VERSION_TOO_LOW(206),
    MODEL_NOT_LOADABLE(207),
    MODEL_MD5_ERROR(208),
    MODEL_SKIP(209),
    /**
     * Inner file of the model does not exist.
     */
    MODEL_INNER_FILE_NOT_EXIST(210),


    ///////////////////////////////////////////////////////////////////////////
    // engine
    ///////////////////////////////////////////////////////////////////////////
    SESSION_REGISTER_ERROR(301),

    ///////////////////////////////////////////////////////////////////////////
    // ai
    ///////////////////////////////////////////////////////////////////////////
    /**
     * SO not done loading
     */
    SO_NOT_READY(400),

    /**
     * Not supporting NEON
     */
    NOT_SUPPORT_NEON(401),

    /**
     * Equipment not supported
     */
    NOT_SUPPORT_DEVICE(402),

    /**
     * Label Parsing Error
     */
    ERROR_PARSE_LABEL(500),

    /**
     * Missing value label
     */
    LABEL_LACK_VALUE(501),

    /**
     * Memory error
     */
    MEMORY_ERROR(600),

    /**
     * Operation has been throttled
     */
    OPERATION_IS_CONTROLLED(601),

    ///////////////////////////////////////////////////////////////////////////
    // online
    ///////////////////////////////////////////////////////////////////////////
    /**
     * SO download failure
     */
    DOWNLOAD_SO_FAILED(700),

    /**
     * SO downloaded successfully but failed to load
     */
    DOWNLOAD_SO_SUCCESS_LOAD_FAILED(701),

    /**
     * Failed to download the model
     */
    DOWNLOAD_MODEL_FAILED(702),

    /**
     * The model was downloaded successfully but failed to load.
     */
    DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED(703),

    /**
     * Model downloaded successfully but file path not exist.
     */
    DOWNLOAD_MODEL_SUCCESS_PATH_NOT_EXIST(704),


    ///////////////////////////////////////////////////////////////////////////
    // run
    ///////////////////////////////////////////////////////////////////////////
    /**
     * No input
     */
    RUN_NO_INPUT(801),

    /**
     * Invalid input
     */
    RUN_INVALID_INPUT(802),

    /**
     * Invalid context
     */
    RUN_INVALID_CONTEXT(803),

    ///////////////////////////////////////////////////////////////////////////
    // Internal
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Business error
     */
    BUSINESS_ERROR(1000),

    /**
     * Operation Abnormal
     */
    RUN_PNN_OPERATION_ERROR(1001),

    /**
     * Forward Exception
     */
    RUN_PNN_FORWARD_ERROR(1002);

    /**
     * Not unique across constants: 1, 106, 200 and 401 each belong to both a deprecated alias and
     * a current constant.
     */
    private final int value;

    AlmightyAiCode(int value) {
        this.value = value;
    }

    /**
     * Reverse lookup through a switch. It overloads the compiler-generated valueOf(String) rather
     * than replacing it. Shared numbers resolve to the non-deprecated constant, so the four
     * deprecated aliases are never returned. Example: NOT_SUPPORT.getValue() is 401, and
     * valueOf(401) gives NOT_SUPPORT_NEON. The order of the cases has no effect.
     */
    public static AlmightyAiCode valueOf(int value) {
        switch (value) {
            case 0: return SUCCESS;
            case 2: return PLUGIN_AI_NOT_START;
            // ERROR also holds 1, so a round trip through ERROR comes back as PARAM_ERROR.
            case 1: return PARAM_ERROR;
            case 3: return REPEAT_INIT;
            case 4: return NOT_INIT;
            case 301: return SESSION_REGISTER_ERROR;
            case 100: return CONFIG_ERROR;
            case 101: return CONFIG_INPUT_ERROR;
            case 102: return CONFIG_OUTPUT_ERROR;
            case 103: return CONFIG_UNKNOWN_TYPE;
            case 104: return CONFIG_MIN_VERSION_LIMIT;
            case 105: return CONFIG_UNKNOWN_PROCESSOR;
            case 106: return CONFIG_UNKNOWN_MODEL_ID;
            // MODEL_NOT_AVAILABLE shares 200, yet this case resolves to MODEL_NOT_FOUND.
            case 200: return MODEL_NOT_FOUND;
            case 201: return MODEL_READ_ERROR;
            case 202: return MODEL_DECRYPT_ERROR;
            case 203: return MODEL_LOAD_ERROR;
            case 204: return MODEL_IS_UPDATING;
            case 205: return MODEL_UNKNOWN;
            case 206: return MODEL_VERSION_TOO_LOW;
            case 209: return MODEL_SKIP;
            case 207: return MODEL_NOT_LOADABLE;
            case 208: return MODEL_MD5_ERROR;
            case 210: return MODEL_INNER_FILE_NOT_EXIST;
            case 400: return SO_NOT_READY;
            case 401: return NOT_SUPPORT_NEON;
            case 402: return NOT_SUPPORT_DEVICE;
            case 500: return ERROR_PARSE_LABEL;
            case 501: return LABEL_LACK_VALUE;
            case 600: return MEMORY_ERROR;
            case 601: return OPERATION_IS_CONTROLLED;
            case 700: return DOWNLOAD_SO_FAILED;
            case 701: return DOWNLOAD_SO_SUCCESS_LOAD_FAILED;
            case 702: return DOWNLOAD_MODEL_FAILED;
            case 703: return DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED;
            case 704: return DOWNLOAD_MODEL_SUCCESS_PATH_NOT_EXIST;
            case 801: return RUN_NO_INPUT;
            case 802: return RUN_INVALID_INPUT;
            case 803: return RUN_INVALID_CONTEXT;

            case 1000: return BUSINESS_ERROR;
            case 1001: return RUN_PNN_OPERATION_ERROR;
            case 1002: return RUN_PNN_FORWARD_ERROR;

            // Any number without a case lands here. That includes -1, which has no case of its own
            // but still yields UNKNOWN_ERROR, as does 999.
            default:
                return UNKNOWN_ERROR;
        }
    }

    /**
     * Returns the number valueOf expects. For deprecated aliases, feeding it back gives a
     * different constant.
     */
    public int getValue() {
        return value;
    }
}
