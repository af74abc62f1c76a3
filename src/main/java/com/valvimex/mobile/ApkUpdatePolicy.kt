/*
 * Stateless checks for an APK update, run in stages. metadata checks the descriptor, content
 * checks the downloaded size and hash, and archive checks the parsed package against the
 * descriptor and the running app. Each check throws ApkUpdateValidationException on failure.
 */
package com.valvimex.mobile

internal object ApkUpdatePolicy {
    fun metadata(release: ApkRelease, ownPackage: String) {
        // The size must lie in 1..167,772,160 bytes (160 MiB), the version must be three
        // dot-separated numbers such as 2.12.3, and the hash must be exactly 64 lowercase hex
        // digits.
        if (release.packageName != ownPackage || release.code <= 0 || release.bytes !in 1L..167_772_160L ||
            !Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(release.version) ||
            !Regex("[a-f0-9]{64}").matches(release.sha256)
        ) throw ApkUpdateValidationException("metadata-invalid", "Le descriptif de cette mise à jour est invalide.")
    }

    fun content(release: ApkRelease, bytes: Long, sha256: String) {
        if (release.bytes != bytes || release.sha256 != sha256) {
            throw ApkUpdateValidationException("integrity", "Le contrôle du fichier a échoué. Relancez le téléchargement.")
        }
    }

    fun archive(
        release: ApkRelease,
        ownPackage: String,
        ownCode: Long,
        packageName: String,
        version: String?,
        code: Long,
        signers: Set<String>,
        trusted: Set<String>,
    ) {
        if (packageName != ownPackage || packageName != release.packageName ||
            version != release.version || code != release.code || code <= ownCode
        ) throw ApkUpdateValidationException("package-version", "Cette version ne correspond pas à votre application.")
        // The signer sets must match exactly, and an empty trusted set always fails.
        if (trusted.isEmpty() || signers != trusted) {
            throw ApkUpdateValidationException("signature", "La signature de cette version ne correspond pas à Check Games.")
        }
    }

    /**
     * For example, api 34 needs target 31, so target 33 gives true. Any api outside 31..37 maps to
     * Int.MAX_VALUE and so gives false.
     */
    fun automaticInstallation(api: Int, target: Int): Boolean {
        val minimum = when (api) {
            31, 32 -> 29
            33 -> 30
            34 -> 31
            35 -> 33
            36 -> 34
            37 -> 35
            else -> Int.MAX_VALUE
        }
        return target >= minimum
    }
}
