package com.brisato.webview

private suspend fun checkDevServer(activity: MainActivity){
    // Probes a fixed private-network address, which answers only within the same LAN.
    activity.checkUrlStatus("http://192.168.88.102:4201")
}
