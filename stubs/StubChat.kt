// Stand-in for the real Sehat backend: the care chat, meetings and care alerts part of the stub API.
package com.solmetro.stub

internal fun Stub.installChat() {
}
