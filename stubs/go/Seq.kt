// Stand-in for go.Seq, the gomobile runtime shipped inside the libbox AAR: it only keeps the Android context.
package go

object Seq {
    @Volatile
    var context: Any? = null
        private set

    fun setContext(context: Any?) {
        this.context = context
    }
}
