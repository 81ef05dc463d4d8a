package com.cyvorix.app

import android.content.Context
import java.io.File

/**
 * In-memory [Store.Data] backed by a file in [filesDir] via [Store]. It is loaded
 * once on creation and only re-read when [reload] is called.
 */
class AppStore(private val filesDir: File) {
    /**
     * Read during construction, so AppStore.of does file I/O. Writes by another instance stay
     * invisible until reload.
     */
    var data: Store.Data = Store.load(filesDir)
        private set

    /** Re-read the backing file. */
    fun reload() { data = Store.load(filesDir) }

    /** Replace the in-memory state and persist it. */
    fun save(d: Store.Data) { data = d; Store.save(filesDir, d) }

    companion object {
        /** A store for [ctx] (reads/writes its filesDir). */
        fun of(ctx: Context) = AppStore(ctx.filesDir)
    }
}
