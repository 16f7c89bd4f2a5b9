/*
 * Jackson type token capturing String, so generic deserialization can read plain strings.
 */
package com.jalroza.stream.jalroza

import com.fasterxml.jackson.core.type.TypeReference

class CachedStringType : TypeReference<String>()
