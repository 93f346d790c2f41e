package com.dorbedor.mvp;

final class BridgeLifecycleGate {
    // Una pausa que llega antes de que el JavaScript de la página esté listo se
    // difiere y se entrega al terminar la carga si la app sigue en pausa.
    private boolean javascriptReady;
    private boolean paused;
    private boolean deferredPause;

    void onPageStarted() {
        javascriptReady = false;
    }

    /**
     * True means a pause came before the page was ready and the app is still paused; the caller
     * delivers it now.
     */
    boolean onPageLoaded() {
        javascriptReady = true;
        boolean callback = paused && deferredPause;
        deferredPause = false;
        return callback;
    }

    /**
     * False means the pause is held until onPageLoaded.
     */
    boolean onPause() {
        paused = true;
        if (javascriptReady) {
            return true;
        }
        deferredPause = true;
        return false;
    }

    void onResume() {
        paused = false;
        deferredPause = false;
    }
}
