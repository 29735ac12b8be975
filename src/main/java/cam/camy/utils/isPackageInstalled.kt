/*
 * Checks whether a package is installed: getPackageInfo succeeds, or it throws
 * NameNotFoundException, which gives false.
 */
package cam.camy.utils

import android.content.pm.PackageManager

fun isPackageInstalled(packageManager: PackageManager, packageName: String) = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
