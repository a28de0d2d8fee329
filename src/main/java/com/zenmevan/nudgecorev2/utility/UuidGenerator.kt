package com.zenmevan.nudgecorev2.utility

import kotlin.random.Random

/**
 * Generates UUID v7 compliant identifiers.
 *
 * UUIDv7 format: [timestamp-48bits][version-4bits][random-12bits][variant-2bits][random-62bits]
 * 
 * Structure breakdown (128 bits total):
 * - 48 bits: timestamp in milliseconds since Unix epoch
 * - 4 bits: version (0111 = 7)
 * - 12 bits: random (rand_a)
 * - 2 bits: variant (10xx = RFC 4122 variant)
 * - 62 bits: random (rand_b)
 */
object UuidGenerator {

    /**
     * Generates a new UUID v7 as a hyphenated string.
     * 
     * Format: xxxxxxxx-xxxx-7xxx-yxxx-xxxxxxxxxxxx
     * Example: 018c9f5e-1234-7abc-8def-0123456789ab
     */
    fun generateUuid(): String {
        val timestamp = System.currentTimeMillis()
        
        // Get timestamp as 48-bit value (milliseconds since epoch)
        val timestampHex = timestamp.toString(16).padStart(12, '0')
        
        // Build UUID v7 structure
        val uuidBuilder = StringBuilder()
        
        // Time-based portion (48 bits = 12 hex chars)
        uuidBuilder.append(timestampHex.substring(0, 8)) // 8 chars
        uuidBuilder.append('-')
        uuidBuilder.append(timestampHex.substring(8, 12)) // 4 chars
        
        // Version (4 bits = 1 hex char) + random (12 bits = 3 hex chars)
        uuidBuilder.append("-7") // Version 7
        // Each nextInt(0, 16) gives one value from 0 to 15, which toString(16) renders as a single
        // lowercase hex digit.
        uuidBuilder.append(Random.nextInt(0, 16).toString(16)) // 1 char for remaining random bits
        uuidBuilder.append(Random.nextInt(0, 16).toString(16)) // 1 char
        uuidBuilder.append(Random.nextInt(0, 16).toString(16)) // 1 char
        
        // Variant (2 bits = 10xx) followed by 3 random hex chars
        uuidBuilder.append('-')
        // Keeping the low 2 bits and setting 0x8 gives a nibble from 8 to b (binary 10xx). For
        // example, 13 and 3 = 1, and 1 or 8 = 9.
        val variant = (Random.nextInt(0, 16) and 0x3) or 0x8 // Set variant bits (10xx)
        uuidBuilder.append(variant.toString(16))
        uuidBuilder.append(Random.nextInt(0, 16).toString(16)) // 1 char
        uuidBuilder.append(Random.nextInt(0, 16).toString(16)) // 1 char
        uuidBuilder.append(Random.nextInt(0, 16).toString(16)) // 1 char
        
        // Remaining random portion (48 bits = 12 hex chars)
        uuidBuilder.append('-')
        for (i in 0 until 12) {
            uuidBuilder.append(Random.nextInt(0, 16).toString(16))
        }
        
        // The result is always 36 characters in 8-4-4-4-12 groups, with '7' as the first digit of
        // the third group.
        return uuidBuilder.toString()
    }
}
