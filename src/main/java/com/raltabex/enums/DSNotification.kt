/*
 * The payload an Outcome.Success carries; DS_NOTIFICATION_OK is its only value.
 */
package com.raltabex.enums

enum class DSNotification {
    DS_NOTIFICATION_OK
}
