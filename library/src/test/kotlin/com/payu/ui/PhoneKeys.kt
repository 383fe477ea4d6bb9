/*
 * Gives code that asks for the platform "AndroidKeyStore" a working key store and AES key
 * generator on the JVM, both backed by one in-memory map. install empties the map and registers
 * the provider, and remove unregisters it by name. PhoneKeyGenerator makes the keys and files them
 * under an alias; PhoneKeyStore reads, lists and deletes them.
 */
package com.payu.ui

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The phone's "AndroidKeyStore", which Robolectric lacks: the library keeps the vault's user token
 * in shared preferences encrypted with an AES key from it. In memory, for this JVM.
 */
object PhoneKeys {
    /**
     * The only storage, shared by PhoneKeyStore and PhoneKeyGenerator. Entries last until install
     * clears the map or engineDeleteEntry removes one.
     */
    val keys = HashMap<String, SecretKey>()

    fun install() {
        keys.clear()
        // JCA creates these classes by reflection from the names given here. addProvider skips a
        // provider whose name is already registered, so remove has to run before the next install.
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory phone key store") {}.apply {
            put("KeyStore.AndroidKeyStore", PhoneKeyStore::class.java.name)
            put("KeyGenerator.AES", PhoneKeyGenerator::class.java.name)
        })
    }

    fun remove() {
        Security.removeProvider("AndroidKeyStore")
    }
}

/** The phone's "AndroidKeyStore": secret keys by alias, in memory. */
class PhoneKeyStore : KeyStoreSpi() {
    /**
     * The password is ignored, and an unknown alias gives null.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = PhoneKeys.keys[alias]
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        PhoneKeys.keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String?): Certificate? = null
    override fun engineGetCreationDate(alias: String?): Date = Date()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        // A key that is not a SecretKey fails this cast with ClassCastException.
        PhoneKeys.keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { PhoneKeys.keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(PhoneKeys.keys.keys)
    override fun engineContainsAlias(alias: String): Boolean = PhoneKeys.keys.containsKey(alias)
    override fun engineSize(): Int = PhoneKeys.keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = PhoneKeys.keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String?): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    /**
     * Store and load do nothing, but callers still have to call KeyStore.load before any other
     * KeyStore call, because JCA refuses an unloaded store.
     */
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** Makes AES keys for [PhoneKeyStore] under the alias of their KeyGenParameterSpec. */
class PhoneKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    override fun engineInit(random: SecureRandom?) {}
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        // Any other spec leaves alias null, and the key is then returned without being stored.
        alias = (params as? KeyGenParameterSpec)?.keystoreAlias
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) {}
    /**
     * The key is always 256 bits, whatever size was asked for. The alias stays set, so a second
     * call replaces the stored key.
     */
    override fun engineGenerateKey(): SecretKey =
        KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { k -> alias?.let { PhoneKeys.keys[it] = k } }
}
