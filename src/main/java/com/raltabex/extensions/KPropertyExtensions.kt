package com.raltabex.extensions

import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

/**
 * True once the lazy delegate behind this property has been initialized.
 */
val KProperty0<*>.isLazyInitialized: Boolean
    get() {
        isAccessible = true
        return (getDelegate() as Lazy<*>).isInitialized()
    }
