/*
 * Names the two color choices for a bubble: Green or Red.
 */
package com.solmetro.patient.ui.components

enum class BubbleVariant { Green, Red }
