/*
 * Pairs Maven group and artifact name constants for four client libraries, and holds the pbtxt
 * extension used for text-format protobuf files.
 */
package io.heap.gradle

object Constants {
    const val VIEW_AUTOCAPTURE_CLIENT_DEPGROUP = "io.heap.autocapture"
    const val VIEW_AUTOCAPTURE_CLIENT_DEPNAME = "heap-autocapture-view"
    const val NOTIFICATION_CLIENT_DEPGROUP = "io.heap.autocapture"
    const val NOTIFICATION_CLIENT_DEPNAME = "heap-autocapture-notification"
    const val COMPOSE_CLIENT_DEPGROUP = "io.heap.autocapture"
    const val COMPOSE_CLIENT_DEPNAME = "heap-autocapture-compose"
    const val UNIFIED_CLIENT_DEPGROUP = "com.contentsquare.android"
    const val UNIFIED_CLIENT_DEPNAME = "sdk"

    const val PBTXT_EXT = "pbtxt"
}
