/*
 * Runnable that sleeps for the processor's finish delay, then clears its running and finish-sent
 * flags and, unless a response has already been recorded, marks one received and passes a new
 * result to the listeners.
 */
package com.huawei.hms.mlsdk.asr.processor;

import com.huawei.hms.mlsdk.asr.engine.AsrResult;
import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;

/**
 * Waits for the finish delay and, if no response has arrived by then, reports a result to the listeners
 *
 */
public class FinishTimeoutTask implements Runnable {
    public final AsrProcessor processor;

    /**
     * Constructor of FinishTimeoutTask
     *
     * @param processor  currently executed AsrProcessor
     */
    public FinishTimeoutTask(AsrProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(processor.finishDelayMs);
        } catch (InterruptedException e) {
            SmartLogger.e("AsrProcessor", e.getMessage());
            // The finally block still runs after this return, so an interrupt also resets the
            // flags and can notify listeners before the full delay has passed.
            return;
        } finally {
            processor.setRunning(false);
            processor.finishSent.set(false);
            SmartLogger.i("AsrProcessor", "after send finish later");
            for (AsrResultListener listener : processor.listeners) {
                // The shared flag is read on each pass, so a response recorded before or during
                // this loop stops further timeout results.
                if (!processor.responseReceived) {
                    processor.responseReceived = true;
                    SmartLogger.i("AsrProcessor", "after send finish " + processor.finishDelayMs
                            + " ms later but don't receive response, call onResult");
                    AsrResult parsedResult = new AsrResult(8);
                    listener.onResult(parsedResult);
                }
            }
        }
    }
}
