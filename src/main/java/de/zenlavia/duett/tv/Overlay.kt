/*
 * Declares three overlay values, NONE, RULES and LOG, in that order.
 */
package de.zenlavia.duett.tv

enum class Overlay { NONE, RULES, LOG }
