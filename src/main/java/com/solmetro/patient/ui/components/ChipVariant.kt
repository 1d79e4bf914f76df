/*
 * Names the three color choices for a chip: Green, Red and Amber.
 */
package com.solmetro.patient.ui.components

enum class ChipVariant { Green, Red, Amber }
