package com.brilalin.printer.data.escpos

import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.PrinterConfig
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Constructor de comandos ESC/POS crudos (Raw Byte Builder).
 * Genera arreglos de bytes para impresoras térmicas.
 */
class EscPosBuilder {

    private val outputStream = ByteArrayOutputStream()
    
    // windows-1252 (CP1252) soporta acentos latinos y ñ.
    private val charset: Charset = Charset.forName("windows-1252")

    // Inicializar impresora
    fun initialize(): EscPosBuilder {
        // ESC @
        outputStream.write(byteArrayOf(0x1B, 0x40))
        return this
    }

    // Alineación de texto
    fun alignLeft(): EscPosBuilder {
        // ESC a n (0 izquierda, 1 centro, 2 derecha)
        outputStream.write(byteArrayOf(0x1B, 0x61, 0x00))
        return this
    }

    fun alignCenter(): EscPosBuilder {
        outputStream.write(byteArrayOf(0x1B, 0x61, 0x01))
        return this
    }

    fun alignRight(): EscPosBuilder {
        outputStream.write(byteArrayOf(0x1B, 0x61, 0x02))
        return this
    }

    // Estilos de texto
    fun bold(enable: Boolean): EscPosBuilder {
        // ESC E n
        outputStream.write(byteArrayOf(0x1B, 0x45, if (enable) 0x01 else 0x00))
        return this
    }

    fun doubleHeight(enable: Boolean): EscPosBuilder {
        // ESC ! (bit 4 para doble altura)
        val n = if (enable) 0x10.toByte() else 0x00.toByte()
        outputStream.write(byteArrayOf(0x1B, 0x21, n))
        return this
    }

    fun doubleWidth(enable: Boolean): EscPosBuilder {
        // ESC ! (bit 5 para doble ancho)
        val n = if (enable) 0x20.toByte() else 0x00.toByte()
        outputStream.write(byteArrayOf(0x1B, 0x21, n))
        return this
    }

    // Restablecer estilos a normal
    fun textNormal(): EscPosBuilder {
        // ESC ! 0
        outputStream.write(byteArrayOf(0x1B, 0x21, 0x00))
        return this
    }

    // Escribir texto plano
    fun text(content: String): EscPosBuilder {
        outputStream.write(content.toByteArray(charset))
        return this
    }

    fun line(content: String = ""): EscPosBuilder {
        outputStream.write(content.plus("\n").toByteArray(charset))
        return this
    }

    // Saltos de línea (avanzar papel)
    fun feedLines(lines: Int = 1): EscPosBuilder {
        if (lines <= 0) return this
        val count = lines.coerceIn(1, 255).toByte()
        // ESC d n (Avanza n líneas)
        outputStream.write(byteArrayOf(0x1B, 0x64, count))
        return this
    }

    // Corte de papel (Parcial por defecto)
    fun cutPaper(fullCut: Boolean = false): EscPosBuilder {
        // GS V m (Corte de papel)
        // m = 0 (full cut) o 1 (partial cut)
        val m = if (fullCut) 0x00.toByte() else 0x01.toByte()
        outputStream.write(byteArrayOf(0x1D, 0x56, m))
        return this
    }

    // Añadir bytes crudos personalizados
    fun rawBytes(bytes: ByteArray): EscPosBuilder {
        outputStream.write(bytes)
        return this
    }

    // Construir el Array de bytes final
    fun build(): ByteArray {
        return outputStream.toByteArray()
    }

    companion object {
        // Construir página de prueba pre-generada
        fun buildTestPage(config: PrinterConfig): ByteArray {
            val builder = EscPosBuilder()
            // Formatear fecha y hora actual
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            val currentDate = dateFormat.format(Date())

            // Escoger separador según el papel
            val divider = when (config.paperWidth) {
                PaperWidth.WIDTH_110MM -> "================================================================"
                PaperWidth.WIDTH_80MM -> "================================================"
                else -> "--------------------------------"
            }

            builder.initialize()
                // Encabezado centrado en negrita
                .alignCenter()
                .bold(true)
                .line("================================")
                .line("*** BRILALIN PRINTER TEST ***")
                .line("================================")
                .textNormal()

                // Información del sistema y de la impresora
                .line()
                .alignLeft()
                .bold(true).text("Dispositivo: ").textNormal().line(config.name)
                .bold(true).text("MAC:         ").textNormal().line(config.address)
                .bold(true).text("Papel:       ").textNormal().line(config.paperWidth.displayName)
                .bold(true).text("Fecha:       ").textNormal().line(currentDate)
                .line(divider)
                
                // Pruebas de tamaño de texto
                .alignCenter()
                .bold(true).line("PRUEBA DE ESTILOS DE TEXTO").textNormal()
                .alignLeft()
                .line("Texto Normal")
                .bold(true).line("Texto en Negrita (Bold)").textNormal()
                .doubleHeight(true).line("Doble Altura").textNormal()
                .doubleWidth(true).line("Doble Ancho").textNormal()
                .line(divider)
                
                // Calibración de márgenes o ancho de caracteres
                .alignCenter()
                .line("Regla de Calibración de Ancho:")
                .line(
                    when (config.paperWidth) {
                        PaperWidth.WIDTH_110MM -> "[01234567890123456789012345678901234567890123456789012345678901]"
                        PaperWidth.WIDTH_80MM -> "[012345678901234567890123456789012345678901234]"
                        else -> "[0123456789012345678901234567890]"
                    }
                )
                .line()
                
                // Pie de página
                .bold(true)
                .line("")
                .textNormal()
                .feedLines(config.feedLines)
            
            if (config.cutPaper) {
                // GS V 1: corte parcial
                builder.cutPaper(fullCut = false)
            }
            
            return builder.build()
        }
    }
}
