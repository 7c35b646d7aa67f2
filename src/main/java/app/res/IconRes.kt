package app.res

import app.notification.R

/** Drawable ids of the app's icons. */
object IconRes {
    /** The app icon, also the fallback logo of a sponsored push. */
    val appIcon: Int = R.drawable.app_icon

    /** The small (status bar) icon of a notification. */
    val smallIcon: Int = R.drawable.small_icon
}
