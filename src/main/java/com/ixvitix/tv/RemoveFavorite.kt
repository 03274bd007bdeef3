/*
 * Deletes a favourite from the database by its type and itemId, then shows a short "Removed"
 * toast.
 */
package com.ixvitix.tv

import android.content.Context
import android.widget.Toast

internal suspend fun removeItem(f: Favorite, ctx: Context) {
    App.inst.db.fav().remove(f.type, f.itemId)
    Toast.makeText(ctx, "Removed", Toast.LENGTH_SHORT).show()
}
