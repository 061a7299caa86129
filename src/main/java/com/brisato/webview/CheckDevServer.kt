package com.brisato.webview

suspend fun checkDevServer(activity: MainActivity){
    // Probes a fixed private-network address, which answers only within the same LAN, unless the
    // webapp.url system property points it at another server.
    activity.checkUrlStatus(System.getProperty("webapp.url") ?: "http://192.168.88.102:4201")
}
