/*
 * Holds fixed values shared by the web bridge layer and builds HTML pages meant for a WebView.
 * These values cover script keys, the bridge interface name, a user-agent token, the capability
 * list, local asset URLs, request codes and error-reporting settings. skeletonHtml assembles the
 * first page from skeletonBackdropCss, an optional inline context script and the loader script. A
 * loader failure is reported through the bridge interface. prewarmHtml builds a page that only
 * fills the HTTP cache and ends silently on any failure.
 */
package com.jalvoria.chatsdk

object JalvoriaBridgeConstants {
  const val SHELL_VERSION = "0.7.0"
  const val CONTEXT_KEY = "__jalvoriaAppContext"
  const val CONTEXT_VERSION = 1
  const val BRIDGE_KEY = "__jalvoriaLinkSDK"
  /**
   * skeletonHtml's onerror handler calls this name literally, so renaming it here alone would
   * break loader-error reporting.
   */
  const val ANDROID_INTERFACE = "JalvoriaAppBridge"
  /**
   * Built at compile time from SHELL_VERSION, so changing the version also changes this token.
   */
  const val USER_AGENT_TOKEN = "Jalvoria-App/$SHELL_VERSION"
  /**
   * Names of the bridge features this build offers, kept as a fixed list.
   */
  val CAPABILITIES = listOf("permission-gate", "badge", "download", "open-url", "close", "header", "session-events", "header-style")
  const val LOCAL_HOST = "appassets.androidplatform.net"
  const val LOCAL_PATH_PREFIX = "/jalvoria/"
  /**
   * Joins host, path prefix and index.html into a single https URL on the local asset host.
   */
  const val LOCAL_PAGE_BASE = "https://$LOCAL_HOST${LOCAL_PATH_PREFIX}index.html"
  const val DEFAULT_LOADER_URL = "https://assets.chatvendor.example/sdk/chat-link.js"
  /** SDK API 源。 */
  const val DEFAULT_API_ORIGIN = "https://sdkapi.chatvendor.example"
  const val PREWARM_MANIFEST_NAME = "prewarm.json"

  /** 最小过渡骨架:按 scheme 设 html/body 背景色与 color-scheme;contextScript 非空时内联为 `<script>`,
   *  随后加载 loaderUrl,加载失败时经桥上报 loader-error 事件。 */
  fun skeletonHtml(loaderUrl: String, scheme: String? = null, contextScript: String? = null): String =
    """<!doctype html><html><head><meta charset="utf-8">
      |<meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover">
      |<title>Chat</title>
      |<link rel="preconnect" href="$DEFAULT_API_ORIGIN" crossorigin>
      |<style>
      |${skeletonBackdropCss(scheme)}
      |</style>${if (contextScript != null) "<script>$contextScript</script>" else ""}</head>
      |<body><script src="$loaderUrl" onerror="JalvoriaAppBridge.onSdkEvent('{&quot;type&quot;:&quot;loader-error&quot;}')"></script></body></html>
    """.trimMargin()

  /** fetch 预热页:按渠道拉当前版本 → 版本目录读 `prewarm.json` → 拉清单里的 loader + 各 files 进 http
   *  缓存;任一步失败均静默结束。 */
  fun prewarmHtml(apiOrigin: String, cdnOrigin: String, channelId: String): String =
    """<!doctype html><html><head><meta charset="utf-8"><title>p</title></head><body><script>
      |(async () => {
      |  try {
      |    const cfgRes = await fetch('$apiOrigin/sdk/config/$channelId');
      |    if (!cfgRes.ok) return;
      |    const cfg = await cfgRes.json();
      |    const v = cfg && cfg.sdk && cfg.sdk.version;
      |    if (!v) return;
      |    const mRes = await fetch('$cdnOrigin/sdk/v/' + v + '/prewarm.json');
      |    if (!mRes.ok) return;
      |    const m = await mRes.json();
      |    // files 相对**版本目录**(清单就在那个目录下),loader 是固定路径相对 CDN 根 —— 拼法不同别混
      |    const urls = [m.loader].concat((m.files || []).map((f) => 'sdk/v/' + v + '/' + f));
      |    await Promise.all(urls.filter(Boolean).map((u) => fetch('$cdnOrigin/' + u).catch(() => {})));
      |  } catch (e) {}
      |})();
      |</script></body></html>
    """.trimMargin()

  /**
   * A null or unknown scheme uses the light backdrop plus a prefers-color-scheme media query that
   * switches to the dark one. "dark" or "light" sets a single backdrop and color-scheme.
   */
  fun skeletonBackdropCss(scheme: String?): String = when (scheme) {
    "dark" -> ":root{color-scheme:dark}html,body{margin:0;height:100%;background:$DARK_BACKDROP}"
    "light" -> ":root{color-scheme:light}html,body{margin:0;height:100%;background:$LIGHT_BACKDROP}"
    else -> ":root{color-scheme:light dark}html,body{margin:0;height:100%;background:$LIGHT_BACKDROP}" +
      "@media (prefers-color-scheme: dark){html,body{background:$DARK_BACKDROP}}"
  }

  const val DARK_BACKDROP = "#0d1117"
  const val LIGHT_BACKDROP = "#ffffff"

  /**
   * Two distinct codes, so results from the file chooser and from permission prompts can be told
   * apart.
   */
  const val REQUEST_CODE_FILE_CHOOSER = 47001
  const val REQUEST_CODE_PERMISSION = 47002
  const val ERROR_DSN = "https://YOUR_DSN_KEY@beacon.chatvendor.example/2"
  const val ERROR_ENVIRONMENT = "production"
}
