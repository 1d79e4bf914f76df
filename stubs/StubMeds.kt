// Stand-in for the real Sehat backend: the medication plans, doses and adherence part of the stub API.
package com.solmetro.stub

internal fun Stub.installMeds() {
}
