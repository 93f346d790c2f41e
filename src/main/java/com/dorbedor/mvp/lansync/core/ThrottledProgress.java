package com.dorbedor.mvp.lansync.core;

/**
 * Deja pasar el progreso como mucho una vez por intervalo; la primera y la última actualización
 * pasan siempre.
 */
public final class ThrottledProgress implements BundleSender.Listener {

    public interface Sink {
        void onProgress(int sent, int total);
    }

    public interface Clock {
        long nowMs();
    }

    public static final Clock SYSTEM = System::currentTimeMillis;

    private final Sink sink;
    private final Clock clock;
    private final long intervalMs;
    private boolean started;
    private long lastMs;

    public ThrottledProgress(Sink sink, Clock clock, long intervalMs) {
        this.sink = sink;
        this.clock = clock;
        this.intervalMs = intervalMs;
    }

    @Override
    public synchronized void onProgress(int sent, int total) {
        long now = clock.nowMs();
        if (started && sent < total && now - lastMs < intervalMs) return;
        started = true;
        lastMs = now;
        sink.onProgress(sent, total);
    }
}
