/*
 * Marker type with no members; implementers take on no methods.
 */
package com.telravio.dscore.interfaces.signal

interface DSSignalManagerInterface
