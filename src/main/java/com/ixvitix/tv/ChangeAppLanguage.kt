/*
 * Flips the stored language between 0 (system default) and 1 (English). On API 33 and up, 1 sets
 * the app locale to "en" and 0 clears it, so the system's applies. runCatching swallows any
 * LocaleManager failure.
 */
package com.ixvitix.tv

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.lazy.LazyItemScope

internal class ChangeAppLanguage(private val prefs: Prefs, private val scope: LazyItemScope, private val context: Context) : () -> Unit {
    override fun invoke() {
        prefs.language = (prefs.language + 1) % 2
        if (Build.VERSION.SDK_INT >= 33) {
            runCatching {
                context.getSystemService(LocaleManager::class.java).applicationLocales =
                    if (prefs.language == 1) LocaleList.forLanguageTags("en") else LocaleList.getEmptyLocaleList()
            }
        }
    }
}
