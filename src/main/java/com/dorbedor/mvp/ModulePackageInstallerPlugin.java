/*
 * Exposes module catalog, install, uninstall, cancel and entry-point lookup to the JavaScript side
 * as a Capacitor plugin. load builds the store, HTTP client, verifiers, catalog loader and
 * resolver from config and queues the first catalog load. If a step fails, load records a reason
 * and code and returns with later fields left null, and methods that check those fields reject
 * with the recorded values. Apart from argument checks, reservations, cancel and refreshCatalog's
 * loader check, each method's work runs on one single-thread executor, so catalog and store are
 * used by one task at a time. Install and uninstall reserve through PendingInstalls before queuing
 * and release on every handled exit. cancel only sets a flag, which is read before resolving and
 * by the downloader at chunk boundaries.
 */
package com.dorbedor.mvp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Orquestador del plugin `ModulePackageInstaller`. Conecta, y no reimplementa, las piezas:
 *
 * <ul>
 *   <li>{@link ModuleCatalogLoader}: catalogo firmado y su cache ({@link ModuleManifestCache}).</li>
 *   <li>{@link ModuleStore}: instalacion y estado de los modulos.</li>
 *   <li>{@link ModulePackageDownloader}: descarga, size + sha256 e install contra el Store;
 *       {@link ModulePackageHttpClient}: transporte.</li>
 * </ul>
 *
 * <p>La verificacion del catalogo exige catalogUrl, clave publica y {@code hostApiVersion};
 * sin ellas el plugin queda registrado pero marcado NO DISPONIBLE. Todo el trabajo va a un
 * HILO SERIAL: dos llamadas concurrentes jamas tocan el estado en paralelo, y el bridge se
 * desbloquea al instante.
 */
@CapacitorPlugin(name = "ModulePackageInstaller")
public final class ModulePackageInstallerPlugin extends Plugin {

  /**
   * Error codes passed as the second argument to call.reject; ERR_INSTALL_FAILED also replaces the
   * downloader's CANCELLED code.
   */
  private static final String ERR_CONFIG = "CONFIG_UNAVAILABLE";
  private static final String ERR_UNKNOWN_REQUEST = "UNKNOWN_REQUEST";
  private static final String ERR_ALREADY_INSTALLED = "ALREADY_INSTALLED";
  private static final String ERR_INSTALL_FAILED = "INSTALL_FAILED";
  // String.matches ancla al input completo.
  private static final String MODULE_SLUG_PATTERN = "[a-z0-9-]{1,128}";
  /**
   * With String.matches this accepts exactly "stable" or "beta" and nothing longer.
   */
  private static final String CHANNEL_PATTERN = "stable|beta";

  /**
   * Tasks run one at a time in submission order, so a task queued after the initial load always
   * sees that load's result.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * When reserve refuses, the plugin rejects with BUSY right away instead of queuing.
   */
  private final PendingInstalls pending = new PendingInstalls();

  /**
   * Set only by load; they stay null when load returns early, which later methods treat as
   * unavailable.
   */
  private ModuleCatalogLoader catalogLoader;
  private ModuleStore store;
  private ModuleManifestCache manifestCache;
  private ModuleManifestVerifier manifestVerifier;
  private ModuleInstallResolver resolver;
  private ModulePackageHttpClient http;
  /**
   * Null when hostApiVersion is missing or not SEMVER; entryPoint then rejects as unavailable.
   */
  private volatile String hostApiVersion;

  /**
   * Replaced only through applyLoadResult or the failure paths of load, and read by worker tasks.
   */
  private volatile ModuleCatalog catalog;
  private volatile String catalogUnavailableReason;
  private volatile String catalogUnavailableCode;

  @Override
  public void load() {
    // If the store cannot be built, load stops before any other field is set.
    try {
      store = ModuleStore.forContext(getContext());
    } catch (RuntimeException e) {
      catalogUnavailableReason = "estado interno de modulos corrupto: " + e.getMessage();
      catalogUnavailableCode = ERR_CONFIG;
      return;
    }
    http = new ModulePackageHttpClient();
    String catalogUrl = trim(getConfig().getString("catalogUrl"));
    String publicKey = trim(getConfig().getString("publicKey"));
    String rawHostApiVersion = trim(getConfig().getString("hostApiVersion"));
    // A value that does not fully match SEMVER counts as absent and makes the plugin unavailable
    // below.
    String configuredHostApiVersion =
        rawHostApiVersion != null
                && ManifestFieldParsers.SEMVER.matcher(rawHostApiVersion).matches()
            ? rawHostApiVersion
            : null;
    // Assigned before the completeness check, so entryPoint can still serve installed modules when
    // catalogUrl or publicKey is missing.
    hostApiVersion = configuredHostApiVersion;
    if (catalogUrl == null || publicKey == null || configuredHostApiVersion == null) {
      catalogUnavailableReason =
          "ModulePackageInstaller sin configurar (catalogUrl/publicKey/hostApiVersion)";
      catalogUnavailableCode = ERR_CONFIG;
      return;
    }
    // Both verifiers use the same public key and registry; an unreadable key surfaces as
    // VerifyException and disables the plugin.
    try {
      ModuleRegistry registry = ModuleRegistry.forContext(getContext());
      manifestCache = ModuleManifestCache.forContext(getContext());
      ModuleCatalogVerifier catalogVerifier =
          new ModuleCatalogVerifier(publicKey, registry, ModuleCrypto.androidPlatform());
      catalogLoader =
          new ModuleCatalogLoader(http::fetchText, catalogVerifier, manifestCache);
      manifestVerifier =
          new ModuleManifestVerifier(publicKey, registry, ModuleCrypto.androidPlatform());
      resolver = new ModuleInstallResolver(
          http::fetchText, manifestVerifier, manifestCache, configuredHostApiVersion);
    } catch (ModuleCatalogVerifier.VerifyException
        | ModuleManifestVerifier.VerifyException
        | RuntimeException e) {
      catalogUnavailableReason =
          "clave publica ilegible o estado interno corrupto: " + e.getMessage();
      catalogUnavailableCode = ERR_CONFIG;
      return;
    }
    // The first load runs on the worker, so load returns at once.
    worker.execute(() -> applyLoadResult(catalogLoader.load(catalogUrl)));
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts the running task and drops queued ones, which then never resolve or
    // reject their calls.
    worker.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void catalog(PluginCall call) {
    // Corre en el hilo serial, nunca en el hilo del bridge.
    worker.execute(() -> {
      // Because the initial load is queued first, a null catalog here means loading failed, was
      // dropped after a verification failure, or never started.
      if (catalog == null || store == null) {
        call.reject(
            catalogUnavailableReason != null
                ? catalogUnavailableReason
                : "catalogo no disponible",
            unavailableCode());
        return;
      }
      resolveCatalog(call);
    });
  }

  @PluginMethod
  public void entryPoint(PluginCall call) {
    // Bad arguments are rejected on the bridge thread without queuing work.
    String moduleSlug = trim(call.getString("moduleSlug"));
    String channel = trim(call.getString("channel"));
    if (moduleSlug == null
        || !moduleSlug.matches(MODULE_SLUG_PATTERN)
        || channel == null
        || !channel.matches(CHANNEL_PATTERN)) {
      call.reject("moduleSlug/channel invalidos", ERR_CONFIG);
      return;
    }
    worker.execute(() -> {
      if (store == null || hostApiVersion == null) {
        call.reject(unavailableMessage(), unavailableCode());
        return;
      }
      // Checks run in order: installed, metadata present, channel matches, Host API compatible;
      // each failure rejects with ERR_CONFIG.
      if (!store.hasActive(moduleSlug)) {
        call.reject("modulo no instalado: " + moduleSlug, ERR_CONFIG);
        return;
      }
      try {
        ModuleStore.InstalledMetadata metadata = store.activeMetadata(moduleSlug);
        if (metadata == null) {
          call.reject("metadata runtime ausente para el modulo instalado", ERR_CONFIG);
          return;
        }
        if (!channel.equals(metadata.channel)) {
          call.reject("el canal solicitado no coincide con el Package activo", ERR_CONFIG);
          return;
        }
        if (!ModuleCompatibility.checkCompatibility(metadata.hostApiRange, hostApiVersion)) {
          call.reject("el Package activo no es compatible con el Host API actual", ERR_CONFIG);
          return;
        }
        JSObject resolved = new JSObject();
        resolved.put("entryPoint", metadata.entryPoint);
        call.resolve(resolved);
      } catch (RuntimeException e) {
        call.reject("error leyendo el entry point del modulo", ERR_CONFIG);
      }
    });
  }

  @PluginMethod
  public void refreshCatalog(PluginCall call) {
    // catalogUrl is re-read from config; catalogLoader is null whenever load stopped early, so
    // this also covers a bad key or corrupted state.
    String catalogUrl = trim(getConfig().getString("catalogUrl"));
    if (catalogUrl == null || catalogLoader == null) {
      call.reject(
          catalogUnavailableReason != null
              ? catalogUnavailableReason
              : "catalogo no configurado",
          ERR_CONFIG);
      return;
    }
    worker.execute(
        () -> {
          ModuleCatalogLoader.Result result = catalogLoader.load(catalogUrl);
          if (applyLoadResult(result)) {
            resolveCatalog(call);
          } else {
            // Returns the reason and code that applyLoadResult just stored.
            call.reject(catalogUnavailableReason, catalogUnavailableCode);
          }
        });
  }

  /** Runs on the serial worker only. */
  private void resolveCatalog(PluginCall call) {
    try {
      call.resolve(ModuleCatalogPayloads.catalog(catalog, store));
    } catch (RuntimeException e) {
      call.reject(
          "no se pudo leer el estado local de modulos: " + e.getMessage(),
          ERR_CONFIG);
    }
  }

  /**
   * Returns true and clears the error state on success. On failure it stores the reason and
   * defaults the code to ERR_CONFIG; the last good catalog is kept unless the failure is a
   * verification failure, a replay or corrupted state. In those cases catalog becomes null, so
   * later catalog and install calls reject until a refresh succeeds.
   */
  private boolean applyLoadResult(ModuleCatalogLoader.Result result) {
    if (result.ok()) {
      catalog = result.catalog;
      catalogUnavailableReason = null;
      catalogUnavailableCode = null;
      return true;
    }
    catalogUnavailableReason = result.failureReason;
    catalogUnavailableCode =
        result.failureCode != null ? result.failureCode : ERR_CONFIG;
    if (ModuleCatalogVerifier.ERR_VERIFY_FAILED.equals(catalogUnavailableCode)
        || ModuleAntiReplay.ERR_REPLAY.equals(catalogUnavailableCode)
        || result.stateCorrupted) {
      catalog = null;
    }
    return false;
  }

  @PluginMethod
  public void installModule(PluginCall call) {
    // These arguments are not trimmed, so a slug with surrounding spaces fails the pattern below.
    String requestId = call.getString("requestId");
    String moduleSlug = call.getString("moduleSlug");
    String channel = call.getString("channel");
    if (requestId == null || moduleSlug == null || channel == null) {
      call.reject("faltan parametros", ModuleInstallResolver.ERR_UNKNOWN_MODULE);
      return;
    }
    if (!moduleSlug.matches(MODULE_SLUG_PATTERN) || !channel.matches(CHANNEL_PATTERN)) {
      call.reject("parametros fuera de dominio", ModuleInstallResolver.ERR_UNKNOWN_MODULE);
      return;
    }
    // Reserved on the bridge thread so a duplicate call fails immediately; the queued task
    // releases through rejectAndRelease or performInstall's finally block.
    if (!pending.reserve(requestId, moduleSlug)) {
      call.reject("ya hay una instalacion en curso para " + moduleSlug, "BUSY");
      return;
    }

    worker.execute(() -> {
      // Short-circuit solo con la MISMA release que anuncia el catalogo. It reads the store on the
      // worker, which is the only thread that changes it.
      if (store != null
          && store.hasActive(moduleSlug)
          && store.hasRuntimeMetadataFile(moduleSlug)) {
        // Only an install of the same release as the current catalog is refused; otherwise the
        // flow continues and may replace the active Package.
        ModuleStore.InstalledMetadata metadata = store.activeMetadata(moduleSlug);
        if (ModuleInstallResolver.sameReleaseInstalled(
            moduleSlug, channel, catalog, metadata)) {
          rejectAndRelease(call, requestId, moduleSlug,
              moduleSlug + " ya esta instalado en la version que anuncia el catalogo",
              ERR_ALREADY_INSTALLED);
          return;
        }
      }
      ModulePackageDownloader.Spec spec;
      if (catalog == null || resolver == null) {
        rejectAndRelease(
            call,
            requestId,
            moduleSlug,
            catalogUnavailableReason != null
                ? catalogUnavailableReason
                : "catalogo no disponible",
            catalogUnavailableCode != null ? catalogUnavailableCode : ERR_CONFIG);
        return;
      }
      // A cancel that arrives while this task is still queued is honoured here, before any
      // manifest is fetched.
      if (pending.isCancelled(requestId)) {
        rejectAndRelease(call, requestId, moduleSlug,
            "instalacion cancelada", ERR_INSTALL_FAILED);
        return;
      }
      // Resuelve el Package desde el manifest verificado, no desde el catalogo crudo.
      try {
        // The resolver builds the Spec (URL, size, sha256, runtime metadata) that the downloader
        // verifies against.
        spec = resolver.resolve(moduleSlug, channel, catalog);
      } catch (ModuleInstallResolver.ResolveException e) {
        rejectAndRelease(call, requestId, moduleSlug, e.getMessage(), e.code);
        return;
      } catch (RuntimeException e) {
        rejectAndRelease(call, requestId, moduleSlug,
            "estado interno de modulos corrupto resolviendo el manifest: " + e.getMessage(),
            ERR_CONFIG);
        return;
      }
      performInstall(requestId, spec, call);
    });
  }

  /**
   * Rejects first and then frees the reservation, so a retry from the reject handler can reserve
   * again.
   */
  private void rejectAndRelease(
      PluginCall call, String requestId, String moduleSlug, String message, String code) {
    call.reject(message, code);
    pending.release(requestId, moduleSlug);
  }

  /** Runs on the serial worker; always releases the install reservation. */
  private void performInstall(String requestId, ModulePackageDownloader.Spec spec, PluginCall call) {
    // A new downloader per install binds progress events and the cancel flag to this requestId;
    // its static in-flight set adds a per-slug guard on top of the reservation.
    ModulePackageDownloader downloader = new ModulePackageDownloader(
        http,
        store,
        (moduleSlug, bytes, bytesTotal) ->
            notifyListeners(
                "installProgress",
                ModulePackagePayloads.progress(requestId, moduleSlug, bytes, bytesTotal)),
        () -> pending.isCancelled(requestId)
            ? ModulePackageDownloader.ControlAction.CANCEL
            : ModulePackageDownloader.ControlAction.CONTINUE);
    try {
      downloader.downloadAndInstall(spec);
      call.resolve();
    } catch (ModulePackageDownloader.DownloadException e) {
      // CANCELLED becomes INSTALL_FAILED, the same code used for a cancel seen before download;
      // other codes, such as BUSY, VERIFY_FAILED or store codes, pass through.
      String code =
          ModulePackageDownloader.ERR_CANCELLED.equals(e.code) ? ERR_INSTALL_FAILED : e.code;
      call.reject(e.getMessage(), code);
    } catch (RuntimeException e) {
      call.reject("error inesperado instalando el modulo", ERR_INSTALL_FAILED);
    } finally {
      pending.release(requestId, spec.moduleSlug);
    }
  }

  @PluginMethod
  public void uninstallModule(PluginCall call) {
    String moduleSlug = trim(call.getString("moduleSlug"));
    if (moduleSlug == null || !moduleSlug.matches(MODULE_SLUG_PATTERN)) {
      call.reject("moduleSlug invalido", ERR_CONFIG);
      return;
    }
    // Reservada igual que las instalaciones para no solaparse con ellas.
    String lockKey = "uninstall:" + moduleSlug;
    // A refusal means another operation holds the module; the finally block below releases on
    // every handled outcome, including the null-store path.
    if (!pending.reserve(lockKey, moduleSlug)) {
      call.reject("hay una operacion en curso para " + moduleSlug, "BUSY");
      return;
    }
    worker.execute(() -> {
      try {
        if (store == null) {
          call.reject(
              catalogUnavailableReason != null
                  ? catalogUnavailableReason
                  : "modulos no disponibles",
              ERR_CONFIG);
          return;
        }
        JSObject result = new JSObject();
        // "uninstalled" carries whatever boolean the store's uninstall returns.
        result.put("uninstalled", store.uninstall(moduleSlug));
        call.resolve(result);
      } catch (ModuleStore.StoreException e) {
        call.reject(e.getMessage(), e.code);
      } catch (RuntimeException e) {
        call.reject("error inesperado desinstalando el modulo", ERR_INSTALL_FAILED);
      } finally {
        pending.release(lockKey, moduleSlug);
      }
    });
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Runs on the bridge thread, not the worker, so it can flag an install while the worker is
    // busy running it.
    String requestId = call.getString("requestId");
    if (!pending.requestCancel(requestId)) {
      call.reject("requestId no pertenece a una instalacion activa", ERR_UNKNOWN_REQUEST);
      return;
    }
    call.resolve();
  }

  private String unavailableMessage() {
    return catalogUnavailableReason != null
        ? catalogUnavailableReason
        : "module manager no disponible";
  }

  /**
   * ERR_CONFIG is the fallback when no failure code was recorded.
   */
  private String unavailableCode() {
    return catalogUnavailableCode != null ? catalogUnavailableCode : ERR_CONFIG;
  }

  /**
   * Maps null, empty and whitespace-only strings to null, so callers need one null check; for
   * example, "  " gives null and " beta " gives "beta".
   */
  private static String trim(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

}
