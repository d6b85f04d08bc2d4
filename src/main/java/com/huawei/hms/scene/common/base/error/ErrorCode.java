/*
 * Defines integer result codes shared across the kit, with 0 meaning success. Codes are grouped by
 * category in blocks of 100000: module 1xxxxx, state 2xxxxx, resource 3xxxxx, operation 4xxxxx,
 * params 5xxxxx and internal 9xxxxx. In each block the round value is the general code and small
 * offsets name specific cases. Precondition throws the operation codes, and RenderView records
 * NONE or STATE_ERR_KIT_CREATE_FAILED with its analytics calls.
 */
package com.huawei.hms.scene.common.base.error;

/**
 * result code define
 *
 */
public class ErrorCode {

    /**
     * success
     */
    public static final int NONE = 0;

    /**
     * Common errors, used only for internal errors.
     */
    public static final int INTERNAL_ERR =  900000;

    /**
     * Internal error code, the parameter verification error inside the module.
     */
    public static final int INTERNAL_ERR_BAD_ARGUMENTS =  900001;

    /**
     * Module-level codes run from 100001 to 100004 under this base.
     */
    public static final int MODULE_ERR = 100000;

    public static final int MODULE_ERR_HMS_IS_UNAVAILABLE = 100004;

    public static final int MODULE_ERR_HMS_NOT_READY = 100003;

    public static final int MODULE_ERR_UNAVAILABLE = 100001;

    public static final int MODULE_ERR_UPDATE_NEEDED = 100002;

    public static final int OPERATION_ERR = 400000;

    public static final int OPERATION_ERR_API_NOT_SUPPORT_VULKAN = 400002;

    /**
     * The AR-related operation codes form their own 410000 sub-range inside the operation block,
     * from 410001 to 410003.
     */
    public static final int OPERATION_ERR_BAD_AR_BACKEND = 410001;

    public static final int OPERATION_ERR_BAD_AR_CAPABILITY = 410002;

    public static final int OPERATION_ERR_BAD_AR_SESSION_CONFIG = 410003;

    public static final int OPERATION_ERR_NOT_AVAILABLE_MODEL = 400007;

    public static final int OPERATION_ERR_NOT_AVAILABLE_NODE = 400005;

    public static final int OPERATION_ERR_NOT_AVAILABLE_SCENE = 400006;

    public static final int OPERATION_ERR_NOT_AVAILABLE_TEXTURE = 400008;

    public static final int OPERATION_ERR_NOT_IN_UI_THREAD = 400001;

    public static final int OPERATION_ERR_UNSUPPORTED_API_LEVEL = 400004;

    public static final int OPERATION_ERR_UNSUPPORTED_MANUFACTURER = 400003;

    public static final int PARAMS_ERR = 500000;

    public static final int PARAMS_ERR_NULL_POINTER_ERR = 500001;

    public static final int RESOURCE_ERR = 300000;

    public static final int RESOURCE_ERR_BAD_PATH = 300005;

    public static final int RESOURCE_ERR_BAD_URI = 300004;

    public static final int RESOURCE_ERR_FILE_NOT_EXISTS = 300006;

    public static final int RESOURCE_ERR_UNSUPPORTED_EXTENSION = 300003;

    public static final int RESOURCE_ERR_UNSUPPORTED_OPTION = 300002;

    public static final int RESOURCE_ERR_UNSUPPORTED_PROTOCOL = 300001;

    /**
     * RenderView reports STATE_ERR_KIT_CREATE_FAILED from this block when it has no engine as the
     * surface is created.
     */
    public static final int STATE_ERR = 200000;

    public static final int STATE_ERR_API_CREATOR_NOT_FOUND = 200001;

    public static final int STATE_ERR_KIT_CREATE_FAILED = 200002;

    public static final int STATE_ERR_REFLECT_FAILED = 200003;
}
