// Stand-in for the real Sehat backend: the reminder preferences, push and WhatsApp part of the stub API.
package com.solmetro.stub

internal fun Stub.installPreferences() {
}
