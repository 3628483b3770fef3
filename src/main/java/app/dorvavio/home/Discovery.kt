package app.dorvavio.home

import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/** This computer's hardware and tools, read from the OS and the tools' `--version` calls. */
object Discovery {
    private val home = File(System.getProperty("user.home"))
    private val mac = System.getProperty("os.name").startsWith("Mac")

    /** Where repos usually live, relative to the home folder (the same as the app's Welcome). */
    private val REPO_HOMES = listOf(
        "CLOUD/github", "github", "GitHub", "Developer", "dev", "src", "code",
        "projects", "Projects", "repos", "workspace",
    )

    /** An app started from the Finder gets a bare PATH, so the usual tool folders are looked in too. */
    private val TOOL_DIRS = listOf("/opt/homebrew/bin", "/usr/local/bin", "$home/.cargo/bin", "$home/.local/bin")

    @Volatile private var held: Facts? = null

    /** The facts held from the last [gather], gathering once if there are none. */
    fun facts(): Facts = held ?: gather()

    /** Reads the facts afresh and holds them. */
    fun gather(): Facts {
        val cpuinfo = if (mac) emptyList() else lines("/proc/cpuinfo")
        val facts = Facts(
            cpu = if (mac) exec("sysctl", "-n", "machdep.cpu.brand_string")?.trim()
                else cpuinfo.field("model name") ?: exec("lscpu")?.lines()?.field("Model name"),
            cores = if (mac) exec("sysctl", "-n", "hw.ncpu")?.trim()?.toIntOrNull()
                else cpuinfo.count { it.startsWith("processor") }.takeIf { it > 0 },
            ramGb = (if (mac) exec("sysctl", "-n", "hw.memsize")?.trim()?.toLongOrNull()
                else lines("/proc/meminfo").kb("MemTotal"))?.let { ceil(it / 1073741824.0).toInt() },
            os = if (mac) exec("sw_vers", "-productVersion")?.trim()?.let { "macOS $it" }
                else lines("/etc/os-release").field("PRETTY_NAME", '=')?.trim('"')
                    ?: "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
            arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it },
            xcode = version("xcodebuild", "-version"),
            androidSdk = listOfNotNull(System.getenv("ANDROID_HOME"), "$home/Library/Android/sdk", "$home/Android/Sdk")
                .firstOrNull { File(it).isDirectory },
            docker = version("docker", "--version"),
            gpus = exec("nvidia-smi", "--query-gpu=name", "--format=csv,noheader")?.lines()
                ?.map(String::trim)?.filter(String::isNotEmpty)?.map { Facts.Gpu("nvidia", it) }.orEmpty(),
            python = version("python3", "--version"),
            node = version("node", "--version"),
            cargo = version("cargo", "--version"),
            uv = version("uv", "--version"),
        )
        held = facts
        return facts
    }

    /** The git checkouts in the projects folders: the configured one and the usual ones, one level deep. */
    fun repos(config: HomeConfig): List<File> =
        (listOfNotNull(config.projectsFolder) + REPO_HOMES.map { File(home, it) })
            .filter { it.isDirectory }
            .flatMap { dir -> dir.listFiles { f -> f.isDirectory && File(f, ".git").exists() }.orEmpty().toList() }
            .distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.path) }

    /** Memory now: what is available (not just free: the OS gives back its caches) and swap in use. */
    internal fun memory(): Facts.Memory? {
        var total: Long? = null; var avail: Long? = null; var swap: Long? = null
        if (mac) {
            total = exec("sysctl", "-n", "hw.memsize")?.trim()?.toLongOrNull()
            exec("vm_stat")?.lines()?.let { vm ->
                val page = Regex("page size of (\\d+)").find(vm.first())?.groupValues?.get(1)?.toLongOrNull() ?: 4096
                avail = listOf("Pages free", "Pages inactive", "Pages speculative")
                    .sumOf { k -> vm.field(k)?.trimEnd('.')?.toLongOrNull() ?: 0 } * page
            }
            swap = exec("sysctl", "-n", "vm.swapusage")?.let { Regex("used = ([\\d.]+)M").find(it) }
                ?.groupValues?.get(1)?.toDoubleOrNull()?.let { (it * 1048576).toLong() }
        } else {
            val info = lines("/proc/meminfo")
            total = info.kb("MemTotal"); avail = info.kb("MemAvailable")
            swap = info.kb("SwapTotal")?.let { it - (info.kb("SwapFree") ?: it) }
        }
        val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        val t = total ?: os?.totalMemorySize ?: return null
        val a = avail ?: os?.freeMemorySize ?: return null
        val s = swap ?: os?.let { it.totalSwapSpaceSize - it.freeSwapSpaceSize } ?: 0
        return Facts.Memory(tenths(a), tenths(t), tenths(s))
    }

    /** Tenths of a GB as memory is counted (2^30 bytes), so 16 GB of RAM reads 160 as [Facts.ramGb] reads 16. */
    private fun tenths(bytes: Long) = (bytes * 10 / 1073741824).toInt()

    /** The version a tool reports, such as "3.12.1" from "Python 3.12.1"; null when it is missing or fails. */
    private fun version(vararg cmd: String): String? =
        exec(*cmd)?.let { Regex("\\d+(\\.\\d+)+").find(it)?.value }

    /**
     * Runs a command with a short timeout and gives its output (stderr included), or null when the
     * command is missing, fails or hangs. Output goes to a file, so a tool that leaves a child
     * holding the pipe can't block the read.
     */
    internal fun exec(vararg cmd: String, timeoutSeconds: Long = 5): String? {
        val path = tool(cmd[0]) ?: return null
        val out = File.createTempFile("dorvavio-", ".out")
        return try {
            val p = ProcessBuilder(listOf(path.path) + cmd.drop(1)).redirectErrorStream(true)
                .redirectOutput(out).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { p.destroyForcibly(); null }
            else if (p.exitValue() != 0) null
            else out.readText()
        } catch (e: Exception) {
            null
        } finally {
            out.delete()
        }
    }

    /** Whether the command is installed. */
    internal fun has(name: String) = tool(name) != null

    private fun tool(name: String): File? = (System.getenv("PATH").orEmpty().split(File.pathSeparatorChar) + TOOL_DIRS)
        .map { File(it, name) }.firstOrNull { it.isFile && it.canExecute() }

    private fun lines(path: String): List<String> = runCatching { File(path).readLines() }.getOrDefault(emptyList())

    /** The value of the first "key: value" line (or "key=value"). */
    private fun List<String>.field(key: String, sep: Char = ':'): String? =
        firstOrNull { it.substringBefore(sep).trim() == key }?.substringAfter(sep)?.trim()?.takeIf { it.isNotEmpty() }

    /** A /proc/meminfo figure, in bytes. */
    private fun List<String>.kb(key: String): Long? = field(key)?.removeSuffix("kB")?.trim()?.toLongOrNull()?.times(1024)
}
