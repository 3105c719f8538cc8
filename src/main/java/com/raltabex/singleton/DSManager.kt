/*
 * Global motion mode setting; TYPE_MOTION stays null until something assigns it.
 */
package com.raltabex.singleton

import com.raltabex.enums.DSTypeMotion

object DSManager {
    var TYPE_MOTION: DSTypeMotion? = null
}
