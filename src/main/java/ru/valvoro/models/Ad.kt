package ru.valvoro.models

/** A VAST ad: a Wrapper that points to another VAST document, or an InLine ad with its creatives. */
sealed class Ad {

    data class Wrapper(val id: String?, val vastAdTagUri: String) : Ad()

    data class InLine(val id: String?, val creatives: List<Creative>) : Ad()
}
