package com.ixvitix.tv

private object ContinueRowUrl : (Resume.Entry) -> String { override fun invoke(it: Resume.Entry) = it.url }
