package com.valvimex.mobile

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.MessageDigest
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The device's package manager as the tests play it: Robolectric cannot read an APK's signers, so
 * an archive whose bytes the tests registered is reported with the signer that signed it.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class SignedArchives : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        val signer = signers[sha256(File(path).readBytes())] ?: return super.getPackageArchiveInfo(path, flags)
        return super.getPackageArchiveInfo(path, 0)?.apply { signingInfo = signingInfo(signer) }
    }

    companion object {
        val signers = mutableMapOf<String, ByteArray>()
    }
}

val standIn = File(System.getProperty("stand-in"))

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun signingInfo(certificate: ByteArray): SigningInfo =
    Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }

/** Installs the app as signed by the build's update signer, and registers the signer of the built update APK. */
fun signedByTheUpdateSigner(): ByteArray {
    val certificate = File(standIn, "signer.cer").readBytes()
    val manager = app.packageManager
    shadowOf(manager).getInternalMutablePackageInfo("com.valvimex.mobile").signingInfo = signingInfo(certificate)
    val apk = File(standIn, "valvimex-latest.apk").readBytes()
    SignedArchives.signers[sha256(apk)] = certificate
    return apk
}
