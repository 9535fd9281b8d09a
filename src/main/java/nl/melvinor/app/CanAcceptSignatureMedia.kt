/*
 * Checks the store's room for a media capture, using the signature reserve size.
 */
package nl.melvinor.app

import nl.melvinor.app.data.local.OfflineStore

suspend fun OfflineStore.canAcceptSignatureMedia() = canAcceptMediaCapture(OfflineStore.SIGNATURE_RESERVE_BYTES)
