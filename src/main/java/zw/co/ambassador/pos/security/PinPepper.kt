/*
 * Contract the engine uses to turn a PIN into peppered byte material.
 */
package zw.co.ambassador.pos.security

interface PinPepper {
    fun bind(pin: CharArray, createIfMissing: Boolean): ByteArray
    fun delete()
}
