// Stand-in for the real Sehat backend: the care content: guidance, care notes, carers, personalized guidance part of the stub API.
package com.solmetro.stub

internal fun Stub.installCare() {
}
