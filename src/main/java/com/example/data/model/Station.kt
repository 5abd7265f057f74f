/*
 * Names the kitchen stations that items route to; each displayName equals the constant's name.
 */
package com.example.data.model

/**
 * Kitchen routing stations
 */
enum class Station(val displayName: String) {
    ALL("ALL"),
    GRILL("GRILL"),
    FRY("FRY"),
    SALAD("SALAD"),
    PASTRY("PASTRY"),
    EXPO("EXPO"),
    BAR("BAR"),
    COUNTER("COUNTER")
}
