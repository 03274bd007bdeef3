/*
 * Function that returns a resume entry's url.
 */
package com.ixvitix.tv

internal object ContinueRowUrl : (Resume.Entry) -> String { override fun invoke(it: Resume.Entry) = it.url }
