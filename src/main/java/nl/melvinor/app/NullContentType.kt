package nl.melvinor.app

/**
 * Gives every item the same null content type.
 */
class NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullContentType()
    }
}
