/*
 * Enum with two constants, CLASSIC_ONLY and BOTH; callers pick one.
 */
package com.example.paperbak

/**
 * Режим декодирования.
 */
enum class DecodeMode {
    CLASSIC_ONLY,
    BOTH
}
