/*
 * Stand-in for AgentWeb's WebChromeClient (com.just.agentweb), written from the project's callers: the chrome
 * client handed to AgentWeb, which sets it on the android.webkit.WebView it drives.
 */
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
