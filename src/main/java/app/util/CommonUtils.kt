/*
 * Collects small top-level helpers that Java code reaches as static methods of CommonUtils. Most
 * of them build strings by appending to a new or caller-supplied StringBuilder. The rest restore a
 * Canvas, check the Conscrypt provider through Platform, and map QuicProtocol values to short
 * names. The Int-taking overloads near the end pass a 1-based value to the enum-based versions.
 */
@file:JvmName("CommonUtils")

package app.util

import okio.ByteString
import android.graphics.Canvas
import platform.Platform

// The first and last arguments are inline finally markers and are not used.
fun restoreCanvas(saveCount: Int, canvas: Canvas, someCanvasArg: Int, flags: Int) {
    // Restores to the count passed third, not to saveCount.
    canvas.restoreToCount(someCanvasArg)
}

fun putTwoEntries(value1: Int, map: HashMap<Int, String>, key2: String, value2: Int, key3: String) {
    // If value1 equals value2, the second put overwrites the first, leaving key3.
    map[value1] = key2
    map[value2] = key3
}

fun concat2(a: String, b: String): String = a + b

fun concat3(a: String, b: String, c: String): String = a + b + c

/**
 * True whenever the active platform is not Conscrypt.
 */
fun isNotFipsMode(): Boolean = !Platform.isConscrypt()

fun isConscryptFips(): Boolean {
    return if (Platform.isConscrypt()) {
        try {
            // Queried by reflection. A missing method, a failed call or a non-Boolean result lands
            // in the catch, logs, and yields false.
            Class.forName("org.conscrypt.Conscrypt")
                .getMethod("isBoringSslFIPSBuild")
                .invoke(null) as Boolean
        }
        catch (e: Exception) {
            Platform.logger.info("Conscrypt is not available or does not support checking for FIPS build.")
            false
        }
    }
    else {
        // A non-Conscrypt platform answers true.
        true
    }
}

fun protocolName(protocol: QuicProtocol): String {
    // The when has no else, so adding a QuicProtocol constant requires a branch here.
    return when (protocol) {
        QuicProtocol.Q -> "v"
        QuicProtocol.Q2 -> "v2"
        QuicProtocol.WS -> "ws"
        QuicProtocol.QNET -> "qnet"
        QuicProtocol.QUIC -> "quic"
    }
}

fun scaleWithOffset(value: Int, screenWidth: Int, originalWidth: Int, screenOffsetX: Int): Int {
    // Multiplying before dividing keeps precision: 100 * 1080 / 720 + 10 gives 160. An
    // originalWidth of 0 throws ArithmeticException, and a large value * screenWidth overflows
    // Int.
    return value * screenWidth / originalWidth + screenOffsetX
}

/**
 * A plain signed multiply that wraps silently on overflow.
 */
fun multiplyUnsigned(size: Long, limit: Long): Long = size * limit

fun appendCharAndGet(value: Char, key: String, map: StringBuilder): String {
    // key is ignored. The returned string is the builder's whole contents, not just the appended
    // char.
    map.append(value)
    return map.toString()
}

fun concatIntString(type: Int, info: String): String {
    // info comes first, so "id" and 5 give "id5".
    return StringBuilder(info).append(type).toString()
}

fun concatIntStrings(offset: Int, deviceName: String, caps: String): String {
    return StringBuilder(deviceName).append(offset).append(caps).toString()
}

fun appendIntAndString(integerPart: Int, decimalSeparator: String, decimalPart: StringBuilder): String {
    // Mutates the caller's builder, so "x" with 3 and "." leaves and returns "x3.".
    decimalPart.append(integerPart)
    decimalPart.append(decimalSeparator)
    return decimalPart.toString()
}

fun concatByteStringString(b: ByteString, s: String): String {
    // The ByteString is appended in its toString form, not as decoded text.
    return StringBuilder(s).append(b).toString()
}

fun concatMixed5(prefix: String, first: Int, second: Int, separator: String, suffix: String): String {
    return StringBuilder(prefix).append(first).append(separator).append(second).append(suffix).toString()
}

fun concatLongString(protocolName: String, length: Long): String {
    return StringBuilder(protocolName).append(length).toString()
}

fun concatStrings(eventType: String, json: String): String {
    return StringBuilder(eventType).append(json).toString()
}

fun concatThreeStrings(first: String, second: String, third: String): String {
    return StringBuilder(first).append(second).append(third).toString()
}

fun appendLongAndString(id: StringBuilder, request: Long, response: String): String {
    id.append(request)
    id.append(response)
    return id.toString()
}

fun appendClassName(id: StringBuilder, type: Class<*>): String {
    id.append(type.canonicalName)
    return id.toString()
}

fun appendTwoStrings(id: StringBuilder, deviceAddress: String, deviceRemoteIpv6: String): String {
    id.append(deviceAddress)
    id.append(deviceRemoteIpv6)
    return id.toString()
}

fun newBuilderWithIntAndStrings(value: Int, prefix: String, suffix: String): StringBuilder {
    return StringBuilder(prefix).append(value).append(suffix)
}

fun newBuilderFromSequences(
    receiver: CharSequence, receiverName: String, other: CharSequence, otherName: String, initial: CharSequence
): StringBuilder {
    // Only initial is appended, and the other parameters are ignored.
    return StringBuilder()
        .append(initial)
}

fun newBuilderWithFunction1(
    receiver: CharSequence, receiverName: String, function: Function1<*, *>, functionName: String, initial: CharSequence
): StringBuilder {
    return StringBuilder().append(initial)
}

fun newBuilderWithFunction2(
    receiver: CharSequence, receiverName: String, function: Function2<*, *, *>, functionName: String, initial: CharSequence
): StringBuilder {
    return StringBuilder().append(initial)
}

fun newBuilderMixed5(prefix: String, first: Int, second: Int, separator: String, suffix: String): StringBuilder {
    return StringBuilder(prefix).append(first).append(separator).append(second).append(suffix)
}

fun newBuilderWithLong(prefix: String, value: Long, suffix: String): StringBuilder {
    return StringBuilder(prefix).append(value).append(suffix)
}

fun newBuilderFromTwoStrings(first: String, second: String): StringBuilder {
    return StringBuilder().append(first).append(second)
}

fun newBuilderFromThreeStrings(first: String, second: String, third: String): StringBuilder {
    return StringBuilder(first).append(second).append(third)
}

fun invokeWithSum(
    first : Int, second : Int, action : (Int) -> Unit
) {
    // The sum is plain Int addition and wraps on overflow.
    action(first + second)
}

// Members the callers use (shrinker-unboxed enums arrive as ordinal + 1).
fun concat(a: String, b: String, c: String): StringBuilder = StringBuilder(a).append(b).append(c)

/**
 * Equivalent to concat2.
 */
fun joinStrings(first: String, second: String): String = first + second

/**
 * Appends into the caller's builder, so the builder keeps the added text after the call.
 */
fun appendAndBuild(builder: StringBuilder, first: String, second: String): String =
    builder.append(first).append(second).toString()

/** 1: an algorithm not FIPS-approved; 2: one needing BoringCrypto, also allowed on a FIPS build. */
fun isNotFipsMode(compatibility: Int): Boolean =
    if (compatibility == 1) isNotFipsMode() else isNotFipsMode() || isConscryptFips()

/**
 * Takes the enum's ordinal plus one, so 2 selects values()[1]. A value of 0 or one above the
 * constant count throws ArrayIndexOutOfBoundsException.
 */
fun protocolName(protocol: Int): String = protocolName(QuicProtocol.values()[protocol - 1])

/**
 * Kotlin's enum values() returns a new array on every call, so callers may modify the result.
 */
fun values(): Array<QuicProtocol> = QuicProtocol.values()
