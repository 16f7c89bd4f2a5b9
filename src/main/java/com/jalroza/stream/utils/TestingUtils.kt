package com.jalroza.stream.utils

object TestingUtils {
    /** The outcome of testing one provider. */
    data class TestResultProvider(val success: Boolean, val exception: Throwable?)
}
