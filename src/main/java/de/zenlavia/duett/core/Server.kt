package de.zenlavia.duett.core

/** Die Adresse des Spielservers. */
object Server {
    /**
     * Base address for all server requests.
     */
    const val BASE = "https://cards.example"
}
