/*
 * Receives the repository's client on each client-observer notification, never null.
 */
package com.bravolin.app.data

import com.bravolin.app.data.models.Client

interface ClientObserver {
    fun clientUpdated(client: Client)
}
