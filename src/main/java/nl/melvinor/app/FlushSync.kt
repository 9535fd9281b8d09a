/*
 * Passes the token and offline store straight to SyncEngine.flush, returning its result.
 */
package nl.melvinor.app

import nl.melvinor.app.data.SyncEngine
import nl.melvinor.app.data.local.OfflineStore

fun flushSync(token: String, db: OfflineStore) = SyncEngine.flush(token, db)
