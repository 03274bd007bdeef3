package com.ixvitix.core

/** Ordenação controlada pelo usuário. `order` lista ids na ordem desejada; ids
 *  ausentes caem num bloco final mantendo a ordem ORIGINAL de `items`. Vazio →
 *  `items` inalterado. */
object UserOrder {
    fun <T> apply(items: List<T>, order: List<String>, key: (T) -> String): List<T> {
        if (order.isEmpty()) return items
        // If an id repeats in order, its last index wins.
        val pos = order.withIndex().associate { (i, k) -> k to i }
        return items.withIndex()
            .sortedWith(compareBy({ pos[key(it.value)] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }

    /** Move [id] em [delta] posições (−1 = cima, +1 = baixo) na lista atual. */
    fun move(current: List<String>, id: String, delta: Int): List<String> {
        val list = current.toMutableList()
        val from = list.indexOf(id)
        if (from < 0) return list
        // Clamped: moving the first id by −1, or by any large delta, stays in range.
        val to = (from + delta).coerceIn(0, list.size - 1)
        if (from == to) return list
        list.removeAt(from); list.add(to, id); return list
    }
}
