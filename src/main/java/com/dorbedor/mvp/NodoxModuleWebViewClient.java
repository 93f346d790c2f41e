package com.dorbedor.mvp;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Cliente del WebView principal que sirve los módulos cargados desde el almacén propio:
 * intercepta solicitudes {@code /nodox-modules/<slug>/<resto>} del origen de la app y entrega el
 * fichero del módulo activo.
 *
 * <p>Solo intercepta solicitudes GET del mismo origen que la app
 * ({@code appScheme://appHost:puerto efectivo}); el resto cae al comportamiento normal de
 * {@link BridgeWebViewClient}.
 */
final class NodoxModuleWebViewClient extends BridgeWebViewClient {

    private final NodoxModulePathResolver resolver;
    private final String appScheme;
    private final String appHost;

    NodoxModuleWebViewClient(Bridge bridge) {
        super(bridge);
        // Scheme and host are read once, at construction.
        this.appScheme = bridge.getScheme();
        this.appHost = bridge.getHost();
        NodoxModulePathResolver resolved = null;
        try {
            // forContext runs install recovery, which can throw. In that case the WebView still
            // loads normally, just without module serving.
            resolved = new NodoxModulePathResolver(ModuleStore.forContext(bridge.getContext()));
        } catch (RuntimeException ignored) {
            // Almacén inaccesible: se sirve todo por la ruta normal.
        }
        this.resolver = resolved;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
            return super.shouldInterceptRequest(view, request);
        }
        Uri url = request.getUrl();
        if (resolver != null
                && isServableRequest(request.getMethod(), url.getScheme(), url.getHost(),
                url.getPort(), appScheme, appHost)) {
            File file = resolver.resolve(url.getPath());
            // resolve can return a directory or a path that does not exist, so only regular files
            // are served.
            if (file != null && file.isFile()) {
                try {
                    // The charset is left null. The WebView takes ownership of the stream and
                    // reads it after this method returns.
                    return new WebResourceResponse(mimeTypeFor(file.getName()), null,
                            new FileInputStream(file));
                } catch (IOException ignored) {
                    // Fichero desaparecido entre comprobación y apertura: ruta normal.
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    // --- Elegibilidad por origen ---------------------------------------------------------------

    /**
     * Una solicitud es servible desde el almacén solo si es un GET del mismo origen que
     * el WebView principal; el puerto se compara en efectivo (un puerto explícito distinto del
     * de la app no intercepta).
     */
    static boolean isServableRequest(String method, String scheme,
            String host, int port, String appScheme, String appHost) {
        return "GET".equalsIgnoreCase(method)
                && appScheme != null && appScheme.equalsIgnoreCase(scheme)
                && appHost != null && appHost.equalsIgnoreCase(host)
                && effectivePort(scheme, port) == effectivePort(appScheme, -1);
    }

    /** Puerto efectivo: el explícito si lo hay, o el por defecto del esquema; -1 si no se conoce. */
    static int effectivePort(String scheme, int port) {
        if (port >= 0) {
            return port;
        }
        if ("https".equalsIgnoreCase(scheme)) {
            return 443;
        }
        if ("http".equalsIgnoreCase(scheme)) {
            return 80;
        }
        return -1;
    }

    // --- MIME por extensión (cerrado, determinista) ------------------------------------------------

    static String mimeTypeFor(String fileName) {
        // Locale.ROOT keeps lowercasing locale-independent, so "APP.JS" maps to JavaScript under
        // every device locale.
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".js") || name.endsWith(".mjs")) {
            return "application/javascript";
        }
        if (name.endsWith(".css")) {
            return "text/css";
        }
        if (name.endsWith(".json")) {
            return "application/json";
        }
        if (name.endsWith(".wasm")) {
            return "application/wasm";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        if (name.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".webp")) {
            return "image/webp";
        }
        if (name.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (name.endsWith(".woff")) {
            return "font/woff";
        }
        if (name.endsWith(".ttf")) {
            return "font/ttf";
        }
        // Anything else, including ".htm" and ".txt", is served as a generic binary type.
        return "application/octet-stream";
    }
}
