/*
 * Exposes fixed string credentials for the package's API clients.
 */
package com.jalroza.api

object BuildConfig {
  val TRAKT_CLIENT_ID: String = "null"
  val MDL_API_KEY: String = "null"
}
