/*
 * An exception type that carries only a message string.
 */
package com.ixvitix.core

class XtreamException(msg: String) : Exception(msg)
