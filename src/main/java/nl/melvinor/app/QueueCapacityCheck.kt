/*
 * Asks the store whether the given number of queue slots is free.
 */
package nl.melvinor.app

import nl.melvinor.app.data.local.OfflineStore

suspend fun OfflineStore.checkQueueCapacity(requiredQueueSlots: Int) = hasQueueCapacity(requiredQueueSlots)
