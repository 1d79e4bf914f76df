/*
 * Names the two color choices for a tile: Green or Red.
 */
package com.solmetro.patient.ui.components

enum class TileVariant { Green, Red }
