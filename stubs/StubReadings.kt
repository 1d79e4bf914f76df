// Stand-in for the real Sehat backend: the readings (check-up) and records part of the stub API.
package com.solmetro.stub

internal fun Stub.installReadings() {
}
