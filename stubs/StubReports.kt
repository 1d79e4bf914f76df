// Stand-in for the real Sehat backend: the reports part of the stub API.
package com.solmetro.stub

internal fun Stub.installReports() {
}
