/*
 * Maps a PackageInstaller failure status to an ApkInstallProblem, which pairs a short
 * machine-readable code with a French message for the user. Each listed STATUS_FAILURE constant
 * has its own entry. Any other value, including success codes or statuses this mapping does not
 * name, falls through to the generic android-installation problem.
 */
package com.valvimex.mobile

import android.content.pm.PackageInstaller

internal object ApkInstallProblems {
    /**
     * This is a pure lookup with no state. For example, STATUS_FAILURE_STORAGE yields the code
     * storage, while an unlisted status such as STATUS_SUCCESS yields android-installation.
     */
    fun status(status: Int) = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> ApkInstallProblem(
            "android-blocked",
            "Android ou la protection de cet appareil bloque l’installation. Vérifiez l’autorisation d’installer Check Games et les restrictions de l’appareil.",
        )
        PackageInstaller.STATUS_FAILURE_CONFLICT -> ApkInstallProblem(
            "package-conflict",
            "Une application ou une signature différente empêche la mise à jour. Conservez vos données et contactez l’assistance.",
        )
        PackageInstaller.STATUS_FAILURE_STORAGE -> ApkInstallProblem(
            "storage",
            "L’espace disponible ne suffit pas à l’installation. Libérez de l’espace, puis reprenez.",
        )
        // An aborted install keeps the download, so the message offers to resume rather than to
        // restart.
        PackageInstaller.STATUS_FAILURE_ABORTED -> ApkInstallProblem(
            "cancelled",
            "Installation annulée. Le téléchargement est conservé ; vous pouvez reprendre.",
        )
        PackageInstaller.STATUS_FAILURE_INVALID -> ApkInstallProblem(
            "invalid-package",
            "Android a refusé le fichier de mise à jour. Reprenez le téléchargement.",
        )
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> ApkInstallProblem(
            "incompatible",
            "Cette version Android est incompatible avec cet appareil. Contactez l’assistance.",
        )
        PackageInstaller.STATUS_FAILURE_TIMEOUT -> ApkInstallProblem(
            "installer-timeout",
            "Android n’a pas terminé l’installation à temps. Vous pouvez reprendre.",
        )
        else -> ApkInstallProblem(
            "android-installation",
            "Android n’a pas pu installer cette version. Le téléchargement est conservé ; vous pouvez reprendre.",
        )
    }
}
