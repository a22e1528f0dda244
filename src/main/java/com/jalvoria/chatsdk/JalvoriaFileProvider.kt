package com.jalvoria.chatsdk

import androidx.core.content.FileProvider

/**
 * This empty subclass gives the SDK its own provider class, so its manifest entry does not collide
 * with the host's FileProvider.
 */
class JalvoriaFileProvider : FileProvider()
