/*
 * Builds an ordered queue of stream sources from a live stream description and hands them out one
 * by one, repeating each source a set number of times before dropping it. The queue is filled
 * once, when the object is built, by walking srcOrder and mapping the matching playlist for each
 * format. Each read of actualStreamData then either peeks at the head or polls it, depending on a
 * shared run counter. isNeedDrmInfo and isUrlsQueueEmpty read the same queue, so their answers
 * change as sources are consumed. The ad URL lists are passed through from the stream info
 * unchanged.
 */
package ru.welsavia.channelone.tv1player.player

import java.util.LinkedList

import ru.welsavia.channelone.tv1player.exceptions.EmptyUrlsQueueException
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.player.model.mapper.StreamDataMapper
import ru.welsavia.channelone.tv1player.util.Loggi

internal class LiveStreamInfoResolver @JvmOverloads constructor(
        private val liveStreamInfo: LiveStreamInfo,
        private val srcOrder: List<VideoType>,
        private val maxTriesForOneUrl: Int = 1
) {

    /**
     * Built during construction from liveStreamInfo and srcOrder, which are already set as
     * constructor properties at this point.
     */
    private val urlsQueue: LinkedList<SourceInfo> = createStreamUrlsQueue()
    /**
     * Counts how many times the current head has been returned; it starts at 1 because the first
     * read counts as one run.
     */
    private var currentStreamDataRuns: Int = 1

    val preRollUrls: List<String>
        get() = liveStreamInfo.preRollUrl

    val midRollUrls: List<String>
        get() = liveStreamInfo.midRollUrl

    val pauseRollUrls: List<String>
        get() = liveStreamInfo.pauseRollUrl

    val isNeedDrmInfo: Boolean
        get() = urlsQueue.peek()?.videoType === VideoType.MPDP

    val actualStreamData: SourceInfo
        get() {
            // A caller should check isUrlsQueueEmpty first, because reading past the last source
            // throws instead of returning null.
            if (isUrlsQueueEmpty) throw EmptyUrlsQueueException("Stream error - urls queue is empty")

            // Each url is retried up to maxTriesForOneUrl times before moving on to the next one
            val result = if (currentStreamDataRuns < maxTriesForOneUrl) {
                // With maxTriesForOneUrl = 3, the first two reads peek (the counter goes 1→2→3),
                // and the third read resets it to 1 and polls, so the same source comes back three
                // times. A value of 1 or less polls on every read.
                currentStreamDataRuns++
                urlsQueue.peek()
            } else {
                currentStreamDataRuns = 1
                urlsQueue.poll()
            }
            Loggi.d("Current live stream data is : $result")

            return result
        }

    val isUrlsQueueEmpty: Boolean
        get() = urlsQueue.isEmpty()


    private fun createStreamUrlsQueue(): LinkedList<SourceInfo> {
        val urlsQueue = LinkedList<SourceInfo>()
        // Sources are queued in srcOrder order, and a format listed twice adds its URLs twice.
        for (videoType in srcOrder) {
            when (videoType) {
                VideoType.MPDP -> urlsQueue.addAll(StreamDataMapper.mapMpdpUrls(liveStreamInfo.liveMpdpStreamPlaylist))
                VideoType.MPD -> urlsQueue.addAll(StreamDataMapper.mapMpdUrls(liveStreamInfo.liveMpdStreamPlaylist))
                VideoType.HLS -> urlsQueue.addAll(StreamDataMapper.mapHlsUrls(liveStreamInfo.liveHlsStreamPlaylist))
                else -> Loggi.w("Unsupported streaming format")
            }
        }

        Loggi.w(urlsQueue.toString())
        return urlsQueue
    }
}
