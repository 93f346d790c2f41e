package com.dorbedor.mvp.lansync.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** Abre la conexión de una petición por la red elegida para el escritorio. */
public interface ConnectionOpener {
    URLConnection open(URL url) throws IOException;
}
