package de.zenlavia.duett.core;

public final class R {
    private R() {}
}
