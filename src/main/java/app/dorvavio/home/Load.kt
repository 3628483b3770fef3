package app.dorvavio.home

import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/** One reading of a computer's load: percentages (-1 where there is no reading), memory in tenths of a GB. */
data class LoadNow(
    val at: Long,
    val cpu: Int,
    val mem: Int,
    val memUsedGb10: Int = 0,
    val memTotalGb10: Int = 0,
    val swapUsedGb10: Int = 0,
    val gpu: Int = -1,
) {
    /** [level] 0 has room to spare, 1 is busy, 2 is full; [why] names the figures behind it. */
    data class Verdict(val level: Int, val word: String, val why: String)

    companion object {
        /** From 80% a machine is busy and from 95% full: what's left is its room for another job. */
        fun level(pct: Int): Int = when { pct >= 95 -> 2; pct >= 80 -> 1; else -> 0 }

        private fun parts(n: LoadNow?): List<Pair<String, Int>> = if (n == null) emptyList() else listOfNotNull(
            n.cpu.takeIf { it >= 0 }?.let { "CPU $it%" to it },
            n.mem.takeIf { it >= 0 }?.let { "memory $it%" to it },
            n.gpu.takeIf { it >= 0 }?.let { "GPU $it%" to it },
        )

        /** Null with no reading. Busy or full, [Verdict.why] names only the figures that make it so. */
        fun verdict(now: LoadNow?): Verdict? {
            val parts = parts(now).takeIf { it.isNotEmpty() } ?: return null
            val level = parts.maxOf { level(it.second) }
            val why = parts.filter { level == 0 || level(it.second) == level }.joinToString(", ") { it.first }
            return Verdict(level, listOf("Room to spare", "Busy", "Full")[level], why)
        }

        fun line(now: LoadNow?): String? = parts(now).takeIf { it.isNotEmpty() }?.joinToString(" · ") { it.first }

        fun lines(now: LoadNow?): List<Pair<String, String>> = if (now == null) emptyList() else listOfNotNull(
            now.cpu.takeIf { it >= 0 }?.let { "CPU" to "$it%" },
            now.mem.takeIf { it >= 0 }?.let { "Memory" to "${gb(now.memUsedGb10)} of ${gb(now.memTotalGb10)} GB used ($it%)" },
            now.swapUsedGb10.takeIf { it > 0 }?.let { "Swap" to "${gb(it)} GB" },
            now.gpu.takeIf { it >= 0 }?.let { "GPU" to "$it%" },
        )

        internal fun gb(tenths: Int) = "${tenths / 10}.${tenths % 10}"
    }
}

/** A computer's load: the reading [now] and the last hour of percentages, one every 30 seconds, -1 where there was no reading. */
data class LoadHistory(val now: LoadNow?, val cpu: List<Int>, val mem: List<Int>, val gpu: List<Int>) {
    companion object {
        private const val EVERY_SECONDS = 30L
        private const val KEPT = 120
        private val samples = ArrayDeque<LoadNow>()
        private var latest = LoadHistory(null, emptyList(), emptyList(), emptyList())
        private var started = false

        /**
         * This computer's load as sampled so far. The first call starts the sampler, a daemon
         * thread reading every 30 seconds; call again for the newer readings.
         */
        @Synchronized
        fun local(): LoadHistory {
            if (!started) {
                started = true
                val os = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
                os.cpuLoad   // the load is measured between calls: this one starts the count
                Executors.newSingleThreadScheduledExecutor { Thread(it, "load-sampler").apply { isDaemon = true } }
                    .scheduleAtFixedRate({ runCatching { add(sample(os)) } }, 1, EVERY_SECONDS, TimeUnit.SECONDS)
            }
            return latest
        }

        @Synchronized
        private fun add(n: LoadNow) {
            samples.addLast(n)
            if (samples.size > KEPT) samples.removeFirst()
            latest = LoadHistory(n, samples.map { it.cpu }, samples.map { it.mem }, samples.map { it.gpu })
        }

        private fun sample(os: OperatingSystemMXBean): LoadNow {
            val m = Discovery.memory()
            val used = m?.let { it.totalGb10 - it.freeGb10 } ?: 0
            val gpu = if (Discovery.facts().gpus.isEmpty()) null
                else Discovery.exec("nvidia-smi", "--query-gpu=utilization.gpu", "--format=csv,noheader,nounits")
            return LoadNow(
                System.currentTimeMillis(),
                os.cpuLoad.let { if (it < 0) -1 else (it * 100).roundToInt() },
                m?.takeIf { it.totalGb10 > 0 }?.let { used * 100 / it.totalGb10 } ?: -1,
                used, m?.totalGb10 ?: 0, m?.swapUsedGb10 ?: 0,
                gpu?.lines()?.mapNotNull { it.trim().toIntOrNull() }?.maxOrNull() ?: -1,
            )
        }
    }
}

/** One figure on the load board: the value now, its bar ([pct], null for none), its level and what it is out of. */
data class BoardCell(val now: String, val pct: Int?, val level: Int, val of: String, val more: List<String> = emptyList())

data class BoardRow(
    val name: String,
    val verdict: LoadNow.Verdict?,
    /** When the last hour's CPU peaked, or empty. */
    val busiest: String,
    val cpu: BoardCell,
    val memory: BoardCell,
    val gpu: BoardCell,
    val disk: BoardCell,
    val history: LoadHistory?,
)

/** The load board: each machine's load now against what it has, and the last hour. */
object LoadBoard {
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

    private fun pctCell(pct: Int?, of: String, more: List<String> = emptyList()) =
        if (pct != null && pct >= 0) BoardCell("$pct%", pct, LoadNow.level(pct), of, more)
        else BoardCell("–", null, 0, of, more)

    /** [load] is null for a machine that is away or hasn't reported; its cells read "–". */
    fun row(name: String, facts: Facts?, load: LoadHistory?): BoardRow {
        val n = load?.now
        val nvidia = facts?.gpus?.firstOrNull { it.vendor == "nvidia" }
        val memory = if (n != null && n.mem >= 0) BoardCell("${LoadNow.gb(n.memUsedGb10)} GB", n.mem, LoadNow.level(n.mem),
            "of ${LoadNow.gb(n.memTotalGb10)} GB", listOfNotNull(n.swapUsedGb10.takeIf { it > 0 }?.let { "${LoadNow.gb(it)} GB in swap" }))
            else BoardCell("–", null, 0, facts?.ramGb?.let { "of $it GB" } ?: "")
        // The fullest disk leads; under a tenth free is close to full, under a twentieth full.
        val disks = facts?.disks.orEmpty().filter { it.sizeGb > 0 }.sortedBy { it.freeGb.toDouble() / it.sizeGb }
        val disk = disks.firstOrNull()?.let { d ->
            BoardCell("${d.freeGb} GB free", (100 - d.freeGb * 100 / d.sizeGb).toInt(),
                when { d.freeGb * 20 < d.sizeGb -> 2; d.freeGb * 10 < d.sizeGb -> 1; else -> 0 },
                "of ${d.sizeGb} GB on ${d.mount}", disks.drop(1).map { "${it.mount}: ${it.freeGb} GB free" })
        } ?: BoardCell("–", null, 0, "")
        return BoardRow(
            name, LoadNow.verdict(n), busiest(load),
            pctCell(n?.cpu, facts?.cores?.let { "of $it cores" } ?: "", listOfNotNull(facts?.cpu)),
            memory,
            if (nvidia == null) BoardCell("None", null, 0, "") else pctCell(n?.gpu, nvidia.model),
            disk, load,
        )
    }

    private fun busiest(h: LoadHistory?): String {
        val at = h?.now?.at ?: return ""
        if (h.cpu.size < 2) return ""
        val i = h.cpu.indices.maxBy { h.cpu[it] }.takeIf { h.cpu[it] >= 0 } ?: return ""
        val time = Instant.ofEpochMilli(at - (h.cpu.size - 1 - i) * 30_000L).atZone(ZoneId.systemDefault())
        return "Busiest at ${time.format(HHMM)}: CPU ${h.cpu[i]}%"
    }

    /** The board in one line: the machines short of room, or that all have room. */
    fun summary(rows: List<BoardRow>): String {
        val read = rows.filter { it.verdict != null }
        val short = read.filter { it.verdict!!.level > 0 }.sortedByDescending { it.verdict!!.level }
        return if (short.isEmpty()) "Room to spare on " + if (read.size == 1) "1 machine" else "${read.size} machines"
        else short.joinToString(" · ") { "${it.name} ${it.verdict!!.word.lowercase()}: ${it.verdict.why}" }
    }

    /** The board as plain text, a paragraph a machine. */
    fun text(rows: List<BoardRow>): String = rows.joinToString("\n\n") { r ->
        (listOf(r.name + ": " + (r.verdict?.let { "${it.word} (${it.why})" } ?: "no reading")) +
            listOf("CPU" to r.cpu, "Memory" to r.memory, "GPU" to r.gpu, "Disk" to r.disk)
                .map { (t, c) -> "  $t: " + listOf(c.now, c.of).filter(String::isNotBlank).joinToString(" ") } +
            listOfNotNull(r.busiest.takeIf { it.isNotEmpty() }?.let { "  $it" })).joinToString("\n")
    }
}
