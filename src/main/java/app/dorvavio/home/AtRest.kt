package app.dorvavio.home

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encryption of what Dorvavio Home keeps in [dir], with a 256-bit key held in this computer's
 * key store (the keychain, through the `security` command) and shown to the owner as 24
 * recovery words. A small check file, encrypted with the key, marks the folder as encrypted and
 * tells a wrong key from the right one.
 */
class AtRest private constructor(val dir: File) {
    enum class Restore { Done, BadWords, WrongKey, AlreadySet, NoStore }

    private val check = File(dir, ".atrest")

    /** The keychain item is per data folder, so two Homes on one computer keep two keys. */
    private val account = dir.absoluteFile.normalize().path

    /** Where the key is kept, in words. */
    val where: String
        get() = if (security() != null) "this computer's keychain, under “$SERVICE”"
        else "no keychain: this computer has no `security` command"

    /** The folder is encrypted and this computer doesn't hold its key. */
    val locked: Boolean get() = check.isFile && key() == null

    /**
     * The key as 24 words, made and stored on first use; null when there is no key store, or
     * when the folder is locked (a new key would strand what it holds).
     */
    fun words(): List<String>? {
        val sec = security() ?: return null
        key(sec)?.let { return toWords(it) }
        if (check.isFile) return null
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        if (!store(sec, key)) return null
        check.writeCheck(key)
        return toWords(key)
    }

    /** Puts the key the [text]'s words stand for into this computer's key store. */
    fun restore(text: String): Restore {
        val sec = security() ?: return Restore.NoStore
        val key = fromWords(text) ?: return Restore.BadWords
        key(sec)?.let { return if (it.contentEquals(key)) Restore.Done else Restore.AlreadySet }
        if (check.isFile && open(key, check.readBytes()) == null) return Restore.WrongKey
        if (!store(sec, key)) return Restore.NoStore
        if (!check.isFile) check.writeCheck(key)
        return Restore.Done
    }

    /** Writes [text] to [file], encrypted when this computer holds the key, else as it is. */
    fun writeText(file: File, text: String) {
        file.parentFile?.mkdirs()
        val key = key()
        file.writeBytes(if (key == null) text.toByteArray() else seal(key, text.toByteArray()))
    }

    private fun File.writeCheck(key: ByteArray) {
        dir.mkdirs()
        writeBytes(seal(key, SERVICE.toByteArray()))
    }

    private fun key(sec: String? = security()): ByteArray? {
        sec ?: return null
        val (code, out) = run(sec, "find-generic-password", "-a", account, "-s", SERVICE, "-w")
        return if (code == 0) runCatching { HEX.parseHex(out.trim()) }.getOrNull()?.takeIf { it.size == 32 } else null
    }

    private fun store(sec: String, key: ByteArray): Boolean =
        run(sec, "add-generic-password", "-a", account, "-s", SERVICE, "-w", HEX.formatHex(key), "-U").first == 0

    private fun run(vararg command: String): Pair<Int, String> = runCatching {
        val p = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor() to out
    }.getOrElse { -1 to "" }

    companion object {
        private const val SERVICE = "Dorvavio Home"
        private val MAGIC = "DVH1".toByteArray()
        private val HEX = HexFormat.of()
        private val WORDS: List<String> by lazy {
            AtRest::class.java.getResourceAsStream("words.txt")!!.bufferedReader().readLines().filter { it.isNotBlank() }
        }
        private val INDEX by lazy { WORDS.withIndex().associate { (i, w) -> w to i } }

        fun of(dir: File): AtRest = AtRest(dir)

        /**
         * The `security` command: the one named by the `dorvavio.security` property (a test's
         * stand-in, since PATH is fixed per JVM), else the first on PATH; null when there is none.
         */
        private fun security(): String? {
            System.getProperty("dorvavio.security")?.let { return it.takeIf { File(it).canExecute() } }
            return System.getenv("PATH").orEmpty().split(File.pathSeparator)
                .map { File(it, "security") }.firstOrNull { it.isFile && it.canExecute() }?.path
        }

        private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

        /** 256 key bits and the first 8 bits of their SHA-256, 11 bits a word (BIP-39's layout). */
        private fun toWords(key: ByteArray): List<String> {
            val bits = key + sha256(key)[0]
            return List(24) { i ->
                WORDS[(0 until 11).fold(0) { n, b ->
                    val at = i * 11 + b
                    (n shl 1) or ((bits[at / 8].toInt() shr (7 - at % 8)) and 1)
                }]
            }
        }

        /** The key, or null unless [text] holds 24 known words whose checksum fits. */
        private fun fromWords(text: String): ByteArray? {
            val found = text.lowercase().split(Regex("[^a-z]+")).filter { it.isNotEmpty() }.map { INDEX[it] ?: return null }
            if (found.size != 24) return null
            val bits = ByteArray(33)
            found.forEachIndexed { i, n ->
                for (b in 0 until 11) if ((n shr (10 - b)) and 1 == 1) {
                    val at = i * 11 + b
                    bits[at / 8] = (bits[at / 8].toInt() or (0x80 ushr (at % 8))).toByte()
                }
            }
            val key = bits.copyOf(32)
            return key.takeIf { sha256(it)[0] == bits[32] }
        }

        /** AES-GCM: the marker, a fresh 12-byte nonce, then the ciphertext with its tag. */
        private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            return MAGIC + iv + c.doFinal(plain)
        }

        /** The plain bytes, or null when [sealed] wasn't sealed with [key]. */
        private fun open(key: ByteArray, sealed: ByteArray): ByteArray? = runCatching {
            require(sealed.copyOf(4).contentEquals(MAGIC))
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 4, 12))
            c.doFinal(sealed, 16, sealed.size - 16)
        }.getOrNull()
    }
}
