package com.jalroza.stream4.theme

enum class CloudStreamThemeMode {
    Dark,
    Amoled,
    AmoledLight,
    Light,
    Dracula,
    Lavender,
    SilentBlue,
    FollowSystem,
    Dynamic,
    /**
     * jalrozaNightScheme picks its black or base variant from jalrozaPureBlack.
     */
    JalrozaNight,
    JalrozaEmber,
}
