package net.torlazo.radio.data.local

/** 1-9 first, 0 last. */
internal val numberPresetOrder: Comparator<Map.Entry<Number, *>> =
    compareBy { if (it.key.toInt() == 0) 10 else it.key.toInt() }
