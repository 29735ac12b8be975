/*
 * An empty FileProvider subclass; all of its behaviour comes from FileProvider.
 */
package cam.camy.utils

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider() {}
