package com.belralia.pofidik.browser

/** Controls how repeats of held keys are produced. */
enum class RepeatPolicy { ENGINE_MANAGED, INITIAL_ONLY }
