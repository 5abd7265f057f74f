package com.dinevique.contract

/** Checks on frames that reach a station terminal, which must never carry cardholder data. */
object EnvelopeValidators {
    // 13 to 19 digits, run together or split by single spaces, or in dashed groups of four; never
    // touching another digit or a dash, so UUID groups (8-4-4-4-12) are not read as one number.
    private val panCandidate = Regex("(?<![\\d-])(?:\\d(?: ?\\d){12,18}|\\d{4}(?:-\\d{4}){2}-\\d{1,7})(?![\\d-])")
    // Magnetic-stripe track 1 (%B<PAN>^NAME^YYMM...) and track 2 (;<PAN>=YYMM...).
    private val trackData = Regex("%B\\d{13,19}\\^[^^]{0,26}\\^\\d{4}|;\\d{13,19}=\\d{4}")

    /**
     * True when the text holds track data or a card number: a card-brand first digit (2 to 6),
     * 13 to 19 digits and a valid Luhn check digit. Epoch timestamps (leading 1), ticket numbers
     * and UUIDs do not qualify.
     */
    fun containsRawCardData(text: String): Boolean {
        if (trackData.containsMatchIn(text)) return true
        return panCandidate.findAll(text).any { match ->
            val digits = match.value.filter { it.isDigit() }
            digits.length in 13..19 && digits[0] in '2'..'6' && passesLuhn(digits)
        }
    }

    private fun passesLuhn(digits: String): Boolean {
        var sum = 0
        digits.reversed().forEachIndexed { index, c ->
            var d = c - '0'
            if (index % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }
}
