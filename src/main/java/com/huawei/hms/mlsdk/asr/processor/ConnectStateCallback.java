/*
 * Declares an interface with no methods, usable only as a type.
 */
package com.huawei.hms.mlsdk.asr.processor;

public interface ConnectStateCallback {
}
