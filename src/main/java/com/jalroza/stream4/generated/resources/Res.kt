/*
 * Joins a relative path to the shared resource root to read its bytes or get its URI, and provides
 * the namespace objects that the accessor extensions attach to.
 */
package com.jalroza.stream4.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

private const val MD: String = "composeResources/com.jalroza.stream4.generated.resources/"

public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("${MD}$path")

  @OptIn(InternalResourceApi::class)
  @Throws(URISyntaxException::class)
  public fun getUri(path: String): String = getResourceUri("${MD}$path")

  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
