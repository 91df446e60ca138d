package ru.valvoro.models

/** A creative of an InLine ad. */
sealed class Creative {

    /** A video creative: its duration in seconds and its media file's URL. */
    data class Linear(val duration: Double, val mediaFileUrl: String?) : Creative()
}
