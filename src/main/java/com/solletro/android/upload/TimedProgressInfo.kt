package com.solletro.android.upload

// Classe para informações de progresso temporal
data class TimedProgressInfo(
    val expectedTotalMs: Long, // em millisegundos
    val startedAtMs: Long = System.currentTimeMillis()
)
