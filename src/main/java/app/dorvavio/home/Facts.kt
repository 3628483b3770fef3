/*
 * Facts holds a computer's hardware, tool versions and its memory, disk and backup readings, and
 * turns them into JSON and back. toJson writes each field under a fixed key, nesting GPUs, memory,
 * disks and backup as objects or arrays. fromJson reads those same keys back, so a key changed on
 * one side must change on the other.
 */
package app.dorvavio.home

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a computer has: hardware, system and tool versions (null when missing), and the volatile
 * parts [memory], [disks] and [backup], which [Backup.host] reads. `Facts()` knows nothing.
 */
data class Facts(
    val cpu: String? = null,
    val cores: Int? = null,
    val ramGb: Int? = null,
    val os: String? = null,
    val arch: String? = null,
    val xcode: String? = null,
    /** The Android SDK's folder. */
    val androidSdk: String? = null,
    val docker: String? = null,
    val gpus: List<Gpu> = emptyList(),
    val python: String? = null,
    val node: String? = null,
    val cargo: String? = null,
    val uv: String? = null,
    val memory: Memory? = null,
    val disks: List<Disk> = emptyList(),
    val backup: BackupFact? = null,
) {
    data class Gpu(val vendor: String, val model: String)

    /** In tenths of a GB, so 15.7 GB is 157. */
    data class Memory(val freeGb10: Int, val totalGb10: Int, val swapUsedGb10: Int)

    data class Disk(val mount: String, val freeGb: Long, val sizeGb: Long)

    fun toJson(): JSONObject = JSONObject().apply {
        /**
         * org.json's put drops a key whose value is null, so a missing tool leaves no key behind
         * and fromJson reads it back as null.
         */
        listOf("cpu" to cpu, "os" to os, "arch" to arch, "xcode" to xcode, "androidSdk" to androidSdk,
            "docker" to docker, "python" to python, "node" to node, "cargo" to cargo, "uv" to uv,
        ).forEach { (k, v) -> put(k, v) }
        put("cores", cores); put("ramGb", ramGb)
        put("gpus", JSONArray(gpus.map { JSONObject().put("vendor", it.vendor).put("model", it.model) }))
        /**
         * Memory goes out under the shorter keys free, total and swap, still in tenths of a GB, so
         * 15.7 GB is written as 157.
         */
        memory?.let { put("memory", JSONObject().put("free", it.freeGb10).put("total", it.totalGb10).put("swap", it.swapUsedGb10)) }
        put("disks", JSONArray(disks.map { JSONObject().put("mount", it.mount).put("free", it.freeGb).put("size", it.sizeGb) }))
        backup?.let { put("backup", JSONObject().put("count", it.count).put("last", it.last).put("zone", it.zone)) }
    }

    companion object {
        fun fromJson(o: JSONObject): Facts {
            fun s(k: String): String? = o.optString(k, null)
            // Checking has first means a key dropped for being null reads back as null instead of
            // making getInt fail.
            fun i(k: String): Int? = if (o.has(k)) o.getInt(k) else null
            fun objs(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
            // The arguments go in by position, in the constructor's order, so adding a field to
            // Facts or reordering its fields must be matched here.
            return Facts(
                s("cpu"), i("cores"), i("ramGb"), s("os"), s("arch"), s("xcode"), s("androidSdk"), s("docker"),
                objs("gpus").map { Gpu(it.getString("vendor"), it.getString("model")) },
                s("python"), s("node"), s("cargo"), s("uv"),
                o.optJSONObject("memory")?.let { Memory(it.getInt("free"), it.getInt("total"), it.getInt("swap")) },
                objs("disks").map { Disk(it.getString("mount"), it.getLong("free"), it.getLong("size")) },
                o.optJSONObject("backup")?.let { BackupFact(it.getInt("count"), it.getLong("last"), it.optString("zone", null)) },
            )
        }
    }
}
