package com.brilalin.printer.domain.model

/**
 * Resultado de una operación de impresión
 */
sealed class PrintResult {
    data object Success : PrintResult()
    
    /**
     * throwable may be null, so message alone must describe the failure.
     */
    data class Error(
        val message: String,
        val throwable: Throwable? = null
    ) : PrintResult()
}
