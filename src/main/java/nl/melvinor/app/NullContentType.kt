/*
 * Content-type function that returns null for every item, shared through INSTANCE.
 */
package nl.melvinor.app

class NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullContentType()
    }
}
