package app.counter

import java.io.Serializable
import kotlin.random.Random

abstract class IntProvider {

  abstract fun getValue(): Int
  abstract fun valueAt(index: Int): Int

  // Default instance that forwards every call to the platform implementation
  companion object DelegatingIntProvider : IntProvider(), Serializable {
    /**
     * Resolved once, when the companion is first used. Every call forwards to it.
     */
    private val fallback: IntProvider = PlatformIntProvider()

    override fun getValue(): Int = fallback.getValue()
    override fun valueAt(index: Int): Int = fallback.valueAt(index)
  }
}

// The platform's random source, as the Kotlin standard library gives it
private class PlatformIntProvider : IntProvider() {
  override fun getValue(): Int = Random.nextInt()
  override fun valueAt(index: Int): Int = Random.nextBits(index)
}
