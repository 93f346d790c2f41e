package com.dorbedor.mvp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/** HTTP transport of the module side: catalog, manifests and packages. */
final class ModulePackageHttpClient implements ModulePackageDownloader.Http {

  /** GET of a signed envelope: a network error, a non-2xx status or more than maxBytes throw. */
  String fetchText(String url, int maxBytes) throws IOException {
    HttpURLConnection connection = ModelHttpClient.connect(url, Map.of());
    try {
      int status = connection.getResponseCode();
      if (status < 200 || status > 299) throw new IOException("HTTP " + status);
      return ModelHttpClient.readCapped(connection.getInputStream(), maxBytes);
    } finally {
      connection.disconnect();
    }
  }

  @Override
  public ModulePackageDownloader.Response open(String url) throws IOException {
    HttpURLConnection connection = ModelHttpClient.connect(url, Map.of());
    int status = connection.getResponseCode();
    InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    return new ModulePackageDownloader.Response(status,
        body != null ? body : InputStream.nullInputStream());
  }
}
