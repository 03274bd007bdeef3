package com.ixvitix.tv

/** A poster tile for a TV movie/series row. */
data class Poster(val id: String, val name: String, val img: String?, val rating: String?)
