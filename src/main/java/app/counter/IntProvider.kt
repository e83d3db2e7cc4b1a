package app.counter

import java.io.Serializable

abstract class IntProvider {

  abstract fun getValue(): Int
  abstract fun valueAt(index: Int): Int

  // Default instance that forwards every call to the platform implementation
  companion object DelegatingIntProvider : IntProvider(), Serializable {
    /**
     * Resolved once, when the companion is first used. Every call forwards to it.
     */
    private val fallback: IntProvider = U1.b_2.a.b()

    override fun getValue(): Int = fallback.getValue()
    override fun valueAt(index: Int): Int = fallback.valueAt(index)
  }
}
