package com.ixvitix.tv

// "2 hours 27 minutes" / "45 minutes"
fun durText(min: Int) = run {
    val h = min / 60; val m = min % 60
    // Example: 147 gives "2 hours 27 minutes", 60 gives "1 hour", 0 gives "0 minutes".
    listOfNotNull(if (h > 0) "${h} hour${if (h > 1) "s" else ""}" else null,
                  if (m > 0) "${m} minute${if (m > 1) "s" else ""}" else null).joinToString(" ").ifEmpty { "0 minutes" }
}

// "Today" / "Yesterday" / "Tomorrow", otherwise a short date
fun dayLabel(sec: Long): String {
    val d = java.util.Calendar.getInstance().apply { timeInMillis = sec * 1000 }
    val today = java.util.Calendar.getInstance()
    // Day-of-year never exceeds 366, so multiplying the year by 400 keeps different years apart.
    val diff = d.get(java.util.Calendar.YEAR) * 400 + d.get(java.util.Calendar.DAY_OF_YEAR) -
               (today.get(java.util.Calendar.YEAR) * 400 + today.get(java.util.Calendar.DAY_OF_YEAR))
    return when (diff) { 0 -> "Today"; -1 -> "Yesterday"; 1 -> "Tomorrow";
        else -> java.text.SimpleDateFormat("EEE d MMM", java.util.Locale.getDefault()).format(d.time) }
}
