package ru.welsavia.channelone.tv1player.player.model

/** Where the streams API saw the viewer: IP address, country and region ("" when unknown). */
data class GeoInfo(val ip: String, val country: String, val region: String) {

    companion object {
        @JvmStatic
        fun createEmptyGeoInfo(): GeoInfo = GeoInfo("", "", "")
    }
}
