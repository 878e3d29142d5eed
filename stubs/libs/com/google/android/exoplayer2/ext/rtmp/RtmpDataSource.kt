// Stand-in for ExoPlayer's RTMP extension, which is not served and whose native RTMP client cannot
// run here: the live-view code can build its media source, and opening it reports that RTMP is
// unavailable, which the player passes to its error listener.
package com.google.android.exoplayer2.ext.rtmp

import android.net.Uri
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

class RtmpDataSource : BaseDataSource(true) {
    private var uri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        // Always throws, unlike ExoPlayer's RtmpDataSource, which connects to the RTMP server and
        // streams from it.
        throw IOException("RTMP is not available on this host: ${dataSpec.uri}")
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = throw IOException("RTMP is not available")

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
    }

    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = RtmpDataSource()
    }
}
