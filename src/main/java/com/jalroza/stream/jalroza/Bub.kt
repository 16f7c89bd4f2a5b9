/*
 * Plain holder pairing a key and label with position and genres.
 */
package com.jalroza.stream.jalroza

class Bub(val key: String, val label: String, val x: Int, val y: Int, val genres: List<String>)
