/*
 * Motion mode held in DSManager.TYPE_MOTION; DS_FOREGROUND is its only value.
 */
package com.raltabex.enums

enum class DSTypeMotion {
    DS_FOREGROUND
}
