package com.huawei.hms.signpal.synthesis;

import com.huawei.hms.network.httpclient.Response;

/**
 * Synthesis response result.<br>
 */
public class SynthesisResult {

    /**
     * http response
     */
    public Response response = null;

    /**
     * error code.<br>
     */
    public int errorCode;

    /**
     * error message.<br>
     */
    public String errorMessage;

    /**
     * No-parameter Constructor.<br>
     */
    public SynthesisResult() {
    }

}
