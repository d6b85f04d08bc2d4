package com.tencent.liteav.videoproducer.capture.b;

/**
 * Runnable that, when run, hands the stored owner and index to a.access$5700.
 */
final class b implements Runnable {
    private final a   owner;
    private final int index;

    private b(a owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public static Runnable a(a owner, int index) {
        return new b(owner, index);
    }

    @Override
    public final void run() {
        a.access$5700(owner, index);
    }
}
