/*
 * Holds the ad config by roll kind. Four kinds share one shape, a roll of VAST URL items with an
 * optional promo plus a limit. Mid and content rolls instead carry a list of rolls, each placed at
 * a point with its own placeholder map.
 */
package ru.valvoro.models

/** The ad config as the player uses it; ad items are VAST URLs. */
internal data class DomainAdModel(
        val preRollDescription: BasicRollDescription,
        val pauseRollDescription: BasicRollDescription,
        val postRollDescription: BasicRollDescription,
        val prePauseRollDescription: BasicRollDescription,
        val midRollDescription: PointedRollDescription,
        val contentRollDescription: PointedRollDescription
)

internal data class BasicRollDescription(val roll: BasicRoll, val limit: Int)

internal data class BasicRoll(val items: List<String>, val promo: String?)

internal data class PointedRollDescription(val rolls: List<PointedRoll>, val limit: Int)

internal data class PointedRoll(val items: List<String>, val promo: String?, val point: Double, val placeholders: Map<String, String>)
