package win.nextbit.anynetgo.shared.util

/** Switch for diagnostic prints; off unless a caller sets it. */
object Diag {
    @Volatile
    var enabled: Boolean = false
}
